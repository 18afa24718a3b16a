/*
 * Hosts one BusinessDetailFragment for a business id passed in the launching intent. Callers build
 * that intent with newIntent, and onCreate reads the id back with the same extra key and puts the
 * fragment into R.id.container. If the id is missing, no fragment is added and the screen stays
 * empty.
 */
package net.fenvidor.c4p.ui.businessdetail

import android.content.Context
import android.content.Intent
import android.os.Bundle
import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.BaseActivity

class BusinessDetailActivity : BaseActivity() {


    companion object {
        /**
         * The key is prefixed with this class's full name, so it cannot collide with extras that
         * other screens put on an intent.
         */
        private val EXTRA_BUSINESS_ID =
                (BusinessDetailActivity::class.java.name + "::class.java.name.business_id")

        fun newIntent(context: Context, businessId: String): Intent {
            val intent = Intent(context, BusinessDetailActivity::class.java)
            intent.putExtra(EXTRA_BUSINESS_ID, businessId)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_business_detail)

        val businessId = intent.getStringExtra(EXTRA_BUSINESS_ID)
        if (businessId != null) {
            // A fragment already found under TAG is reused, for example one the fragment manager
            // restored after recreation, rather than stacking a fresh instance.
            supportFragmentManager.beginTransaction()
                    .replace(R.id.container, supportFragmentManager.findFragmentByTag(BusinessDetailFragment.TAG)
                            ?: BusinessDetailFragment.newInstance(businessId), BusinessDetailFragment.TAG)
                    .commit()
        }
    }

}
