/*
 * Shows one of two lists in a single RecyclerView, chosen by the "index" argument: donations when
 * it is 0, claimed deals (savings) when it is 1. It also exports tax receipts by email for a
 * chosen date range. onViewCreated reads the index, wires the buttons and subscribes to three Koin
 * view models. The donations tab builds its adapter and requests page 1 at once, while the savings
 * tab waits for loadTab1. Results arrive through Rx streams and LiveData, are appended to mutable
 * lists that the adapters hold, and are then shown with notifyDataSetChanged. The export range and
 * email live in the companion object, and picked dates come back through onActivityResult.
 */
package net.fenvidor.c4p.ui.activity.my_donations_and_savings

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import io.reactivex.disposables.CompositeDisposable
import java.util.ArrayList
import java.util.Calendar
import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.BaseActivity
import net.fenvidor.c4p.common.extension.DialogUtil
import net.fenvidor.c4p.common.extension.showSimpleAlert
import net.fenvidor.c4p.common.util.Utils
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.data.remote.model.request.TaxReceiptRequest
import net.fenvidor.c4p.data.remote.model.response.DonateData
import net.fenvidor.c4p.data.remote.model.response.coupons.Coupon
import net.fenvidor.c4p.data.remote.model.response.point.PointResponse
import net.fenvidor.c4p.ui.activity.calendarexport.activities.CalendarExportActivity
import net.fenvidor.c4p.ui.activity.my_coupons.MyCouponsViewModel
import net.fenvidor.c4p.ui.activity.my_donations_and_savings.adapter.MyDonationAdapterListener
import net.fenvidor.c4p.ui.activity.my_donations_and_savings.adapter.MyDonationsAdapter
import net.fenvidor.c4p.ui.activity.my_donations_and_savings.adapter.MySavingsAdapter
import net.fenvidor.c4p.ui.activity.my_donations_and_savings.adapter.MySavingsAdapterListener
import net.fenvidor.c4p.ui.activity.point.MyPointsHistoryViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Implements both adapter listener interfaces, but each instance installs only the adapter that
 * matches its index, so only one set of callbacks fires.
 */
class MyDonationAndSavingFragment : Fragment(), MyDonationAdapterListener,
    MySavingsAdapterListener {

    interface MyDonationListener {
        fun onBrowseFundraisers()
        fun onBrowseDeals()
    }

    companion object {
        const val TAG = "MyDonationAndSavingFragment"
        /**
         * Not assigned anywhere in this class; while it is null, the browse buttons only finish
         * the host activity.
         */
        var mListener: MyDonationListener? = null
        /**
         * Companion state is shared by every instance of this fragment; exportClick resets both
         * range ends before each export dialog.
         */
        var fromDay: String = "01/01/${Calendar.getInstance().get(Calendar.YEAR)}"
        var toDay: String = Utils.getCurrentDay()
        /**
         * Holds the address of the last export request so the exportSuccess dialog can show it.
         */
        var email: String = ""
        /**
         * The index written here is read back by requireArguments in onViewCreated; other code
         * here treats 0 as donations and any other value as savings.
         */
        fun newInstance(index: Int): MyDonationAndSavingFragment {
            val fragment =
                MyDonationAndSavingFragment()
            val bundle = Bundle()
            bundle.putInt("index", index)
            fragment.arguments = bundle
            return fragment
        }
    }

    private var index: Int = 0

    /**
     * Set by loadTab1 so the savings adapter is built and the first claimed-deals request is made
     * only once.
     */
    var isLoader: Boolean = false
    private var myDonationsAdapter: MyDonationsAdapter? = null
    private var mySavingsAdapter: MySavingsAdapter? = null
    private val disposeBag by lazy { CompositeDisposable() }
    /**
     * Passed by reference to MyDonationsAdapter, so the list is updated in place and then
     * notified; assigning a new list would leave the adapter showing the old one.
     */
    private val myDonations = mutableListOf<DonateData>()
    private var mySavings: MutableList<Coupon> = ArrayList()
    private val mViewModel: MyPointsHistoryViewModel by viewModel()
    val mMyDonationsViewModel: MyDonationViewModel by viewModel()
    private val mSavingViewModel: MyCouponsViewModel by viewModel()
    /**
     * page stays 1 and is used for the first load and for refresh; currentPage records the last
     * page the view model delivered, so the next page requested is currentPage + 1.
     */
    private var page = 1
    private var currentPage = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onDestroyView() {
        // clear() disposes the subscriptions but keeps the bag usable, so the view can be created
        // again; without it, the callbacks would call requireView after the view is gone and
        // throw.
        disposeBag.clear()
        super.onDestroyView()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_my_donations_and_savings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        index = requireArguments().getInt("index")
        addClickEvent()
        bindViewModel()
        if (index == 0) {
            // pointData must already be set on MyDonationAndSavingActivity, or !! throws here.
            setUpMyDonationsRecyclerView(MyDonationAndSavingActivity.pointData!!)
            mMyDonationsViewModel.getMyDonations(this.page)
        }
    }

    private fun addClickEvent() {
        requireView().findViewById<LinearLayout>(R.id.lnBrowseFundraiser).setOnClickListener {
            activity?.finish()
            mListener?.onBrowseFundraisers()
        }
        requireView().findViewById<LinearLayout>(R.id.lnBrowseDeal).setOnClickListener {
            activity?.finish()
            mListener?.onBrowseDeals()
        }
    }

    private fun bindViewModel() {
        val swipeRefreshLayout =
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutMyDonation)
        swipeRefreshLayout.setOnRefreshListener {
            if (index == 0) {

                requireView().findViewById<LinearLayout>(R.id.lnNoDonation).visibility =
                    View.INVISIBLE
                // The list is cleared before page 1 is requested again, so the refreshed results
                // replace the old rows instead of being appended to them.
                this.myDonations.clear()
                mMyDonationsViewModel.getMyDonations(page)
                myDonationsAdapter?.notifyDataSetChanged()

            } else {

                requireView().findViewById<LinearLayout>(R.id.lnNoSaving).visibility =
                    View.INVISIBLE
                mySavings.clear()
                mySavingsAdapter?.notifyDataSetChanged()
                mSavingViewModel.refresh()
            }
        }


        this.disposeBag.add(
            mMyDonationsViewModel.myDonations.subscribe({

                // An instance on the savings tab ignores donation emissions, so it never touches
                // the lnNoDonation placeholder.
                if (index != 0) return@subscribe
                // The pair carries the page number first and that page's items second; a null item
                // list is treated as empty.
                this.currentPage = it.first
                this.myDonations.addAll(it.second.orEmpty())
                // The check runs on the whole list after appending, so the placeholder shows only
                // when no page has returned any donation.
                if (this.myDonations.isEmpty()) {
                    requireView().findViewById<LinearLayout>(R.id.lnNoDonation).visibility =
                        View.VISIBLE
                } else {
                    requireView().findViewById<LinearLayout>(R.id.lnNoDonation).visibility =
                        View.INVISIBLE
                }
                myDonationsAdapter?.notifyDataSetChanged()
            }, { })
        )
        mViewModel.error.observe(this, Observer {
            activity?.showSimpleAlert(it.localizedMessage)
        })
        // Loading state from this view model is observed but has no effect.
        mViewModel.loading.observe(this, Observer {  })

        mMyDonationsViewModel.error.observe(this, Observer {
            activity?.showSimpleAlert(it.localizedMessage)
        })
        mMyDonationsViewModel.loading.observe(this, Observer {
            // The second argument is true only while the RecyclerView is outside a layout pass,
            // because RecyclerView rejects adapter notifications made while it computes layout.
            myDonationsAdapter?.showLoading(
                it,
                !requireView().findViewById<RecyclerView>(R.id.rvMyDonationsAndSavings).isComputingLayout
            )
        })
        this.disposeBag.add(
            mMyDonationsViewModel.resetList.subscribe {
                // This is the handler that stops the refresh spinner on the donations tab; the
                // myDonations handler leaves it running.
                this.myDonations.clear()
                myDonationsAdapter?.notifyDataSetChanged()
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutMyDonation)
                    .isRefreshing = false
            }
        )
        this.disposeBag.add(
            mMyDonationsViewModel.isCanLoadMore.subscribe {
                myDonationsAdapter?.canLoadMore = it
                myDonationsAdapter?.notifyDataSetChanged()
            }
        )
        this.disposeBag.add(
            mMyDonationsViewModel.exportSuccess.subscribe {
                // true shows the success dialog, with the export email put into the string
                // resource's format placeholder; false shows the no-data dialog.
                if (it) {
                    val content = getString(R.string.export_fax_receipt_with_email)
                    DialogUtil.showDialogExportSuccess(
                        this.activity!!,
                        String.format(content, email),
                        email
                    )
                } else {
                    DialogUtil.showDialogExportNoData(this.activity!!)
                }
            }
        )

        mSavingViewModel.loading.observe(this, Observer {
        })
        // The cast throws ClassCastException if the host activity is not a BaseActivity.
        mSavingViewModel.error.observe(this, Observer {
            (activity as BaseActivity).showSimpleAlert(it.localizedMessage)
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutMyDonation)
                .isRefreshing =
                false
        })
        mSavingViewModel.errorResId.observe(this, Observer {
            (activity as BaseActivity).showSimpleAlert(
                getString(
                    it
                )
            )
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutMyDonation)
                .isRefreshing = false
        })

        mSavingViewModel.canLoadMore.observe(this, Observer {
            mySavingsAdapter?.canLoadMore = it
            mySavingsAdapter?.notifyDataSetChanged()
        })

        // Emitted by the savings view model to drop the rows already shown before its data is
        // reloaded.
        mSavingViewModel.clearData.observe(this, Observer {
            mySavings.clear()
            mySavingsAdapter?.notifyDataSetChanged()
        })
        disposeBag.add(
            mSavingViewModel.coupons.subscribe {
                // Coupons are appended, and the empty placeholder is shown only on the savings tab
                // when the combined list is still empty.
                mySavings.addAll(it)
                if (mySavings.isNullOrEmpty() && index == 1) {
                    mySavings.clear()
                    mySavingsAdapter?.notifyDataSetChanged()
                    requireView().findViewById<LinearLayout>(R.id.lnNoSaving).visibility =
                        View.VISIBLE
                } else {
                    requireView().findViewById<LinearLayout>(R.id.lnNoSaving).visibility =
                        View.INVISIBLE
                }
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutMyDonation)
                    .isRefreshing = false
            }
        )
        // The adapter is redrawn so that images loaded later appear in rows that are already
        // bound.
        disposeBag.add(
            mSavingViewModel.loadImagesSuccess.subscribe {
                mySavingsAdapter?.notifyDataSetChanged()
            }
        )
        // Both handlers are empty, so point data emissions are received but not used.
        disposeBag.add(
            mViewModel.myPointData.subscribe({


            }, {})

        )
    }


    /**
     * Both tabs use the same RecyclerView id; each instance attaches only one adapter to it, set
     * by its index.
     */
    private fun setUpMyDonationsRecyclerView(myDonationPoint: PointResponse) {
        requireView().findViewById<RecyclerView>(R.id.rvMyDonationsAndSavings).layoutManager =
            LinearLayoutManager(
                activity, RecyclerView.VERTICAL, false
            )
        myDonationsAdapter =
            MyDonationsAdapter(
                myDonations,
                myDonationPoint
            )
        requireView().findViewById<RecyclerView>(R.id.rvMyDonationsAndSavings).adapter =
            myDonationsAdapter
        myDonationsAdapter?.listener = this
    }

    private fun setUpMySavingsRecyclerView(myDonationPoint: PointResponse) {
        requireView().findViewById<RecyclerView>(R.id.rvMyDonationsAndSavings).layoutManager =
            LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        mySavingsAdapter =
            MySavingsAdapter(
                mySavings,
                myDonationPoint
            )
        requireView().findViewById<RecyclerView>(R.id.rvMyDonationsAndSavings).adapter =
            mySavingsAdapter
        mySavingsAdapter?.listener = this
    }

    /**
     * Called by the adapter at the last row; if currentPage is 2, page 3 is requested and its
     * items are appended by the myDonations subscription.
     */
    override fun myDonationsAdapterScrollToLastItem() {
        mMyDonationsViewModel.getMyDonations(this.currentPage + 1)
    }

    override fun mySavingsAdapterScrollToLastItem() {
        mSavingViewModel.loadMore()
    }

    /**
     * The range is reset to the first of January of the current year through today each time the
     * export dialog opens.
     */
    override fun exportClick() {
        fromDay = "01/01/${Calendar.getInstance().get(Calendar.YEAR)}"
        toDay = Utils.getCurrentDay()
        DialogUtil.showDialogExport(this.requireActivity(), listener = object :
            DialogUtil.ListenerOnChooseDay {
            override fun onClickOption1() {
                DialogUtil.dismiss()
            }

            override fun onClickOption2() {
                // Throws if no profile is stored. A non-empty profile email exports at once;
                // otherwise the user is asked for an address.
                if (GlobalStorage.profile!!.email?.isNotEmpty() == true) {
                    email = GlobalStorage.profile?.email!!
                    mMyDonationsViewModel.exportReceipt(
                        TaxReceiptRequest(
                            Utils.parseFormatDateRequestExport(fromDay),
                            Utils.parseFormatDateRequestExport(toDay), GlobalStorage.profile?.email!!
                        )
                    )
                } else
                    DialogUtil.showDialogEmailExport(
                        this@MyDonationAndSavingFragment.requireActivity(),
                        true, object : DialogUtil.ListenerOnClickButtonPopup {
                            // The typed address is kept in email as well, so the success dialog
                            // shows the same address the request used.
                            override fun onClickOption1(content: String) {
                                email = content
                                mMyDonationsViewModel.exportReceipt(
                                    TaxReceiptRequest(
                                        Utils.parseFormatDateRequestExport(fromDay),
                                        Utils.parseFormatDateRequestExport(toDay), content
                                    )
                                )
                            }

                            override fun onClickOption2(content: String) {
                            }
                        })
            }

            override fun onClickCalendarFrom() {
                openFromDay()
            }

            override fun onClickCalendarTo() {
                openToDay()
            }
        })
    }

    fun openFromDay() {
        val intent = Intent(this.activity, CalendarExportActivity::class.java)
        intent.putExtra("selectDate", fromDay)
        // Request code 1 marks the start date and 2 the end date, matched in onActivityResult.
        startActivityForResult(intent, 1)
    }

    fun openToDay() {
        val intent = Intent(this.activity, CalendarExportActivity::class.java)
        intent.putExtra("selectDate", toDay)
        startActivityForResult(intent, 2)
    }


    // Request code 1 returns the start date, 2 the end date of the export range
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // Throws if the returned intent has no "date" extra.
            fromDay = data?.getStringExtra("date")!!
            // tvFrom and tvTo are views held by DialogUtil; the safe call skips the update when
            // they are null.
            DialogUtil.tvFrom?.text = Utils.parseFormatDateExport(fromDay)
            validateDate()
        }
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            toDay = data?.getStringExtra("date")!!
            DialogUtil.tvTo?.text = Utils.parseFormatDateExport(toDay)
            validateDate()
        }
    }

    fun validateDate() {
        // Compares the two dates in milliseconds; only a start later than the end dims and
        // disables the export option, so equal days stay allowed.
        if (Utils.getDateFromString(fromDay)!!.time > Utils.getDateFromString(toDay)!!.time) {
            DialogUtil.lnOption2!!.alpha = 0.3f
            DialogUtil.lnOption2!!.isEnabled = false
        } else {
            DialogUtil.lnOption2!!.alpha = 1f
            DialogUtil.lnOption2!!.isEnabled = true
        }
    }

    /**
     * Builds the savings list and requests claimed deals on the first call only; later calls do
     * nothing because isLoader is already true.
     */
    fun loadTab1() {
        if (!isLoader) {
            isLoader = true
            setUpMySavingsRecyclerView(MyDonationAndSavingActivity.pointData!!)
            mSavingViewModel.getClaimedDeals()
        }
    }
}
