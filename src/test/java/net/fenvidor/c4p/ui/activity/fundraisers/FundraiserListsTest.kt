/*
 * Renders three RecyclerView adapters from the fundraiser screens inside a bare Activity. It
 * checks what the rows show and what taps hand to their listeners. Data is parsed with Gson from
 * JSON into the response types, so the adapters get the same shapes a server reply would give. The
 * campaign manager case also depends on GlobalStorage.profile, which decides what the manager rows
 * offer and which tearDown resets.
 */
package net.fenvidor.c4p.ui.activity.fundraisers

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import net.fenvidor.c4p.R
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.data.remote.model.response.DonatePayment
import net.fenvidor.c4p.data.remote.model.response.FundraiserCampaignManagerResponse
import net.fenvidor.c4p.data.remote.model.response.Profile
import net.fenvidor.c4p.data.remote.model.response.fundraisers.FundraiserCampaignManager
import net.fenvidor.c4p.data.remote.model.response.fundraisers.ManagerFundraiser
import net.fenvidor.c4p.data.remote.model.response.PaymentsResponse
import net.fenvidor.c4p.ui.activity.fundraisers.adapter.CampaignManagerAdapter
import net.fenvidor.c4p.ui.activity.fundraisers.adapter.CampaignManagerListener
import net.fenvidor.c4p.ui.activity.fundraisers.adapter.ListenerPaymentAdapter
import net.fenvidor.c4p.ui.activity.fundraisers.adapter.PaymentAdapter
import net.fenvidor.c4p.ui.activity.fundraisers.donate.adapters.AmountsAdapter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FundraiserListsTest {

    @After
    fun tearDown() {
        GlobalStorage.profile = null
        stopKoin()
    }

    /**
     * Hosts the adapter in a new Activity with a vertical LinearLayoutManager; idling the looper
     * lets the first layout bind the rows before they are read.
     */
    private fun show(adapter: RecyclerView.Adapter<*>): RecyclerView {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val list = RecyclerView(activity).apply {
            layoutManager = LinearLayoutManager(activity)
            this.adapter = adapter
        }
        activity.setContentView(list)
        shadowOf(Looper.getMainLooper()).idle()
        return list
    }

    /**
     * Throws a NullPointerException if the row at position has not been laid out.
     */
    private fun RecyclerView.row(position: Int) = findViewHolderForAdapterPosition(position)!!.itemView

    @Test
    fun aTappedPaymentIsCheckedAndHandedOnAndTheLastRowAddsOne() {
        val payments = Gson().fromJson("""{"data": [
            {"id": "pm1", "type": "CARD", "payment_info": {"brand": "visa", "last4": "4242"}},
            {"id": "pm2", "type": "BANK_ACCOUNT", "payment_info": {"brand": "STRIPE TEST BANK", "last4": "6789"}}]}""",
            PaymentsResponse::class.java)
        val picked = mutableListOf<Any>()
        val list = show(PaymentAdapter(payments, object : ListenerPaymentAdapter {
            override fun onClickItem(donatePayment: DonatePayment) {
                picked.add(donatePayment)
            }

            override fun onClickItemNew() {
                picked.add("new")
            }
        }))

        // Two payments give three rows, and the extra last row is the add-new one.
        assertEquals(3, list.adapter!!.itemCount)
        // A card row shows the upper-cased brand, a mask and last4, so visa and 4242 read VISA
        // **** 4242.
        assertEquals("VISA **** 4242", list.row(0).findViewById<TextView>(R.id.tvName).text.toString())
        list.row(1).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The tapped row's check switches to ic_check_filter_on while the first row's stays
        // ic_check_filter_off.
        assertEquals(R.drawable.ic_check_filter_on, shadowOf(list.row(1).findViewById<ImageView>(R.id.ivCheckCard).drawable).createdFromResId)
        assertEquals(R.drawable.ic_check_filter_off, shadowOf(list.row(0).findViewById<ImageView>(R.id.ivCheckCard).drawable).createdFromResId)
        list.row(2).performClick()
        // The tapped row hands on its DonatePayment, payments.data[1], and the last row calls
        // onClickItemNew instead.
        assertEquals(listOf(payments.data!![1], "new"), picked)
    }

    @Test
    fun aTappedAmountIsSelectedAndHandedOn() {
        // A null amount still makes a row, here row 2.
        val adapter = AmountsAdapter(listOf(10, 25, null))
        val picked = mutableListOf<Int>()
        adapter.listener = object : AmountsAdapter.Listener {
            override fun onItemClick(position: Int) {
                picked.add(position)
            }
        }
        val list = show(adapter)

        // An amount of 25 is shown as $25.
        assertEquals("$25", list.row(1).findViewById<TextView>(R.id.tvValue).text.toString())
        list.row(2).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The listener gets the tapped position, 2; that row becomes selected and row 0 does not.
        assertEquals(listOf(2), picked)
        assertTrue(list.row(2).isSelected)
        assertEquals(false, list.row(0).isSelected)
    }

    @Test
    fun onlyTheOwnerCanRemoveOtherManagers() {
        val managers = Gson().fromJson("""{"data": {"items": [
            {"id": "u1", "first_name": "Olive", "ref_code": "R1"},
            {"id": "u2", "first_name": "Ann", "email": "ann@example.org", "ref_code": "R2"}]}}""",
            FundraiserCampaignManagerResponse::class.java)
        // The owner is u1, the first manager in the parsed list.
        val owner = ManagerFundraiser("u1", "Olive", null, null)
        val removed = mutableListOf<String>()
        val listener = object : CampaignManagerListener {
            override fun onClickItem(campaignManager: FundraiserCampaignManager) {
                removed.add(campaignManager.id)
            }
        }

        // Signed in as the owner, the owner's own row shows tvOwner and hides lnRemove, while the
        // second manager's row offers remove.
        GlobalStorage.profile = Gson().fromJson("""{"id": "u1"}""", Profile::class.java)
        var list = show(CampaignManagerAdapter(HashMap(), managers, listener, true, owner))
        assertEquals(View.VISIBLE, list.row(0).findViewById<View>(R.id.tvOwner).visibility)
        assertEquals(View.GONE, list.row(0).findViewById<View>(R.id.lnRemove).visibility)
        list.row(1).findViewById<View>(R.id.lnRemove).performClick()
        // Remove hands on the tapped manager, whose id u2 is recorded.
        assertEquals(listOf("u2"), removed)

        // Signed in as u2, who is not the owner, a fresh adapter shows no remove on either row,
        // not even on u2's own row.
        GlobalStorage.profile = Gson().fromJson("""{"id": "u2"}""", Profile::class.java)
        list = show(CampaignManagerAdapter(HashMap(), managers, listener, true, owner))
        assertEquals(View.GONE, list.row(0).findViewById<View>(R.id.lnRemove).visibility)
        assertEquals(View.GONE, list.row(1).findViewById<View>(R.id.lnRemove).visibility)
    }
}
