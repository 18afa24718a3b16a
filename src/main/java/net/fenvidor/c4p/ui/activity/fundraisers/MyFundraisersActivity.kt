/*
 * Shows the user's fundraisers in two ViewPager tabs that share one search keyword. Typed keywords
 * go into a PublishSubject. The subject drops repeats, skips the seed value and waits 100 ms. It
 * then trims the keyword and, on the main thread, hands it to the pager adapter and reloads pages
 * 0 and 1. Closing the keyboard clears the field's focus, and losing focus starts a search. The
 * companion's needReloadForId asks the second tab to reload one fundraiser; onResume reads it and
 * then clears it.
 */
package net.fenvidor.c4p.ui.activity.fundraisers

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.inputmethod.EditorInfo

import com.google.android.material.tabs.TabLayout

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_my_fundraisers.*

import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.BaseActivity
import net.fenvidor.c4p.ui.activity.fundraisers.adapter.MyFundPagerAdapter
import net.fenvidor.c4p.ui.activity.fundraisers.fragment.FundraiserCreatedFragment
import net.fenvidor.c4p.ui.createfundraiser.CreateFundraiserActivity
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener

class MyFundraisersActivity : BaseActivity() {
    internal val myFundPagerAdapter by lazy {
        MyFundPagerAdapter(supportFragmentManager)
    }

    private val searchSubject = PublishSubject.create<String>()

    companion object {
        // A companion member, so it outlives activity instances. It is read once in onResume and
        // reset to null.
        var needReloadForId: String? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_fundraisers)
        setUpFragment()
        addClickEvent()

        // skip(1) comes after distinctUntilChanged, so it drops only the empty seed. A later empty
        // string that follows "abc" still passes, which reloads both tabs without a filter.
        // distinctUntilChanged compares before trim, so "abc" followed by "abc " reaches onSearch
        // twice.
        disposeBag.add(searchSubject
                .distinctUntilChanged()
                .skip(1)
                .debounce(100, TimeUnit.MILLISECONDS)
                .map { it.trim() }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    onSearch(it)
                }))

        // Without this seed, skip(1) would swallow the user's first real keyword.
        searchSubject.onNext("")

        KeyboardVisibilityEvent.setEventListener(this@MyFundraisersActivity, object : KeyboardVisibilityEventListener {
            override fun onVisibilityChanged(isOpen: Boolean) {
                if (!isOpen) {
                    onHideKeyboard()
                }
            }
        })
    }

    private fun setUpFragment() {
        vpMyFundraisers.adapter = myFundPagerAdapter

        // Posting runs the tab setup in a later main-thread message, after onCreate has returned.
        Handler().post {
            tlMyFundraisers.setupWithViewPager(vpMyFundraisers)
            tlMyFundraisers.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabReselected(p0: TabLayout.Tab?) {
                }

                override fun onTabUnselected(p0: TabLayout.Tab?) {
                }

                // Position 0 shows the selected indicator. Position 1 swaps the two indicators and
                // asks the created-fundraisers fragment to load. If item 1 is not a
                // FundraiserCreatedFragment, the load is skipped.
                override fun onTabSelected(p0: TabLayout.Tab?) {
                    when (p0?.position) {
                        0 -> {
                            tabIndicatorSelected.visibility = View.VISIBLE
                            tabIndicatorUnselected.visibility = View.INVISIBLE
                        }
                        1 -> {
                            tabIndicatorUnselected.visibility = View.VISIBLE
                            tabIndicatorSelected.visibility = View.INVISIBLE
                            (myFundPagerAdapter.getItem(1) as? FundraiserCreatedFragment)?.loadTab1()
                        }
                    }
                }
            })
        }
    }

    private fun addClickEvent() {
        ivBack.setOnClickListener {
            finish()
        }

        ivSearchMyFundraisers.setOnClickListener {
            frame_search_my_fundraisers.visibility = View.VISIBLE
            etSearchField.requestFocus()
            showKeyboard(etSearchField)
        }

        // Sends an empty keyword. It gets through only if the previous keyword was not empty.
        tvCancel.setOnClickListener {
            etSearchField.setText("")
            performSearch(etSearchField.text.toString())

            hideKeyboard()

            etSearchField.clearFocus()
            frame_search_my_fundraisers.visibility = View.GONE
        }

        ivCreateFundraiser.setOnClickListener {
            val createFundraiser = Intent(this, CreateFundraiserActivity::class.java)
            startActivity(createFundraiser)
        }

        ivCreateFundraiser2.setOnClickListener {
            val createFundraiser = Intent(this, CreateFundraiserActivity::class.java)
            startActivity(createFundraiser)
        }

        // Returning true consumes every editor action, not only search.
        etSearchField.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                performSearch(etSearchField.text.toString().trim())

                hideKeyboard()
                etSearchField.clearFocus()
            }
            true
        }

        // The icon is grey only when the field is unfocused and empty. Losing focus searches with
        // the untrimmed text.
        etSearchField.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                if (etSearchField.text.isEmpty()) {
                    etSearchField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_gray, 0, 0, 0)
                } else {
                    etSearchField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_on, 0, 0, 0)
                }
            } else {
                etSearchField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_on, 0, 0, 0)
            }

            if (!hasFocus) {
                performSearch(etSearchField.text.toString())
            }
        }
    }

    /**
     * The keyboard listener calls this when the keyboard closes. Clearing focus fires the focus
     * listener, which runs a search.
     */
    private fun onHideKeyboard() {
        etSearchField.clearFocus()
    }

    private fun performSearch(keyword: String) {
        searchSubject.onNext(keyword)
    }

    private fun onSearch(keyword: String) {
        // The keyword is set first so that both page loads read the new value.
        myFundPagerAdapter.updateSearchKeyword(keyword)
        myFundPagerAdapter.loadDataForItem(0)
        myFundPagerAdapter.loadDataForItem(1)
    }

    override fun onResume() {
        super.onResume()

        // Waits 500 ms before passing the id to the second tab. Clearing the id afterwards stops
        // later resumes from reloading the same fundraiser again.
        Handler().postDelayed({
            if (needReloadForId != null) {
                (myFundPagerAdapter.getItem(1) as? FundraiserCreatedFragment)?.needReloadForId(needReloadForId!!)
                needReloadForId = null
            }
        }, 500)
    }
}
