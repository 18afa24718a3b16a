/*
 * Drives CreateFundraiserActivity, a ViewPager wizard, page by page under Robolectric against
 * StubServer, then checks the fundraisers the backend stored. Pages are reached through the pager
 * adapter's fragments: a test types into a page's views, taps its Next, and next lets the scroll
 * finish. Selection rows open dialogs filled from the backend, and the date and photo pickers are
 * answered through Robolectric's started-for-result queue. The payment page's Stripe link runs
 * StripeConnectActivity with a synthetic return. Entries collect in CreateFundraiserCache, which
 * survives recreation, so some tests fill it directly, call onDataChanged and jump to a later
 * page.
 */
package net.fenvidor.c4p.ui.createfundraiser

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import net.fenvidor.c4p.R
import net.fenvidor.c4p.common.extension.DialogUtil
import net.fenvidor.c4p.common.util.Utils
import net.fenvidor.c4p.data.StubBackend
import net.fenvidor.c4p.data.forgetPendingPermissionRequests
import net.fenvidor.c4p.data.await
import net.fenvidor.c4p.data.idleUntil
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.data.nextStarted
import net.fenvidor.c4p.data.repository.Repository
import net.fenvidor.c4p.stubserver.StubServer
import net.fenvidor.c4p.ui.activity.fundraisers.ApprovalFundraiserActivity
import net.fenvidor.c4p.ui.activity.fundraisers.SaveDraftFundraiserActivity
import net.fenvidor.c4p.ui.activity.fundraisers.CreateFundraiserCache
import net.fenvidor.c4p.ui.activity.fundraisers.adapter.CreateFundPagerAdapter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.Calendar

/** Creating a fundraiser through the wizard, its review, and what the backend makes of it. */
@RunWith(RobolectricTestRunner::class)
class CreateFundraiserWizardTest {

    companion object {
        private lateinit var server: StubServer

        @BeforeClass @JvmStatic
        fun startServer() { server = StubBackend.start() }
    }

    @After
    fun tearDown() {
        DialogUtil.dismiss() // the popup it keeps would outlive this test's looper
        // The cache is shared static state and would carry one test's fundraiser into the next.
        CreateFundraiserCache.reset()
        GlobalStorage.profile = null
        stopKoin()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * requireView throws if the page's fragment has no view yet, so only pages the pager has
     * created can be read.
     */
    private fun CreateFundraiserActivity.page(index: Int): View =
        (findViewById<ViewPager>(R.id.vpCreateFundraiser).adapter as CreateFundPagerAdapter).fragmentList[index].requireView()

    /** Taps a page's Next and lets the pager scroll there frame by frame, as drawing would. */
    private fun CreateFundraiserActivity.next(page: Int, button: Int = R.id.btnNext) {
        page(page).findViewById<View>(button).performClick()
        val pager = findViewById<ViewPager>(R.id.vpCreateFundraiser)
        // Forty frames of 16 ms give the scroll 640 ms of looper time. computeScroll is what steps
        // the pager's smooth scroll between those frames.
        repeat(40) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16))
            pager.computeScroll()
        }
    }

    private fun CreateFundraiserActivity.onPage(): Int = findViewById<ViewPager>(R.id.vpCreateFundraiser).currentItem

    /**
     * Each row wraps its input, and the EditText inside is found by the tag EditText.
     */
    private fun View.field(row: Int): EditText = findViewById<View>(row).findViewWithTag("EditText")

    /** Taps the row that opens a SelectionDialog and picks [value]. */
    private fun View.choose(row: Int, value: String) {
        // the choices arrive from the backend: until then the dialog opens empty or with the last ones
        val (list, position) = idleUntil {
            // Every attempt taps the row again, because a dialog opened before the choices arrived
            // shows none or stale ones.
            findViewById<View>(row).findViewWithTag<View>("ViewClick").performClick()
            val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } ?: return@idleUntil null
            val list = dialog.findViewById<RecyclerView>(R.id.fundDialogRv)
            // measure(0, 0) passes unspecified specs. The layout at 1000 by 3000 then binds
            // holders for the rows the search reads.
            list.measure(0, 0); list.layout(0, 0, 1000, 3000)
            val position = (0 until list.adapter!!.itemCount).firstOrNull {
                // The text match ignores case, so "individual" would also match Individual.
                list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.tvType).text.toString().equals(value, true)
            }
            // A dialog without the value is closed, so the next attempt's tap opens a new one.
            if (position == null) dialog.dismiss()
            position?.let { list to it }
        }
        // Only the row at the found position is tapped, once the wait has yielded both the list
        // and the position.
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        idle()
    }

    /** Answers the screen this one started for a result last (the calendar, the picker) with [result]. */
    private fun Activity.answer(result: Intent) {
        // The request's own intent is passed back with RESULT_OK, so the wizard's result handling
        // sees the picker's reply.
        val request = idleUntil { shadowOf(this).nextStartedActivityForResult }
        shadowOf(this).receiveResult(request.intent, Activity.RESULT_OK, result)
        idle()
    }

    private fun connectStripe(wizard: CreateFundraiserActivity) {
        wizard.page(7).findViewById<View>(R.id.btnStripeConnect).performClick()
        val request = idleUntil { shadowOf(wizard).nextStartedActivityForResult }
        val connect = Robolectric.buildActivity(StripeConnectActivity::class.java, request.intent).setup().get()
        val webView = connect.findViewById<WebView>(R.id.webView)
        // The state query parameter from the URL the web view loaded is echoed back in the return
        // URL, together with code ac_ok.
        val state = Uri.parse(shadowOf(webView).lastLoadedUrl).getQueryParameter("state")
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://return.example/?state=${Uri.encode(state)}&code=ac_ok")
        // The result intent StripeConnectActivity set is handed to the wizard. The wait ends once
        // the cache holds a stripeAccount.
        shadowOf(wizard).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(connect).resultIntent)
        idleUntil { CreateFundraiserCache.data.stripeAccount }
    }

    private fun signedInWizard(): CreateFundraiserActivity {
        StubBackend.signUp()
        // The profile fetch is awaited before the wizard opens.
        KoinContextHandler.get().get<Repository>().getProfile().await()
        val wizard = Robolectric.buildActivity(CreateFundraiserActivity::class.java).setup().get()
        return wizard
    }

    @Test
    fun anIndividualFundraiserIsSubmittedForApproval() {
        val wizard = signedInWizard()
        val name = "Fix Ada's wheelchair ${System.nanoTime()}"

        wizard.page(0).choose(R.id.viewType, "Individual")
        // The type and category pages advance through btnTypeNext, and the other pages through
        // btnNext.
        wizard.next(0, R.id.btnTypeNext)
        wizard.page(1).findViewById<EditText>(R.id.etTitle).setText(name)
        wizard.next(1)
        wizard.page(2).field(R.id.viewDesc).setText("A new chair so Ada can get to school.")
        wizard.next(2)
        wizard.page(3).choose(R.id.viewCategory, "Medical")
        wizard.next(3, R.id.btnTypeNext)

        // an individual has no start date; the end date comes from the calendar
        wizard.page(4).findViewById<View>(R.id.tvEndDate).performClick()
        // The end date is two months from today, passed as the date extra in the string form
        // Utils.stringFromDate gives.
        val end = Calendar.getInstance().apply { add(Calendar.MONTH, 2) }.time
        wizard.answer(Intent().putExtra("date", Utils.stringFromDate(end)))
        wizard.next(4)
        assertEquals(5, wizard.onPage())

        // a photo from the gallery through the picker
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Camera and storage are granted, and any permission requests left pending are forgotten
        // before the first media cell is tapped.
        forgetPendingPermissionRequests()
        val media = wizard.page(5).findViewById<RecyclerView>(R.id.rvMedia)
        // The media list is laid out so that its first cell has a holder to tap.
        idle(); media.measure(0, 0); media.layout(0, 0, 1000, 1000)
        media.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val options = idleUntil { ShadowDialog.getLatestDialog() as? AlertDialog }
        // Item 1 of the options list is chosen, and the picker is then answered with the file URI
        // in the path extra.
        options.listView.performItemClick(null, 1, 1)
        // A temp file of 64 bytes, 0 through 63, is the one image the stored fundraiser must list.
        val photo = File.createTempFile("photo", ".jpg").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        wizard.answer(Intent().putExtra("path", Uri.fromFile(photo)))
        wizard.page(5).findViewById<EditText>(R.id.etYouTubeLink).setText("https://www.youtube.com/watch?v=dQw4w9WgXcQ")
        wizard.next(5)
        assertEquals(7, wizard.onPage()) // the address page is skipped for an individual

        wizard.page(7).findViewById<EditText>(R.id.etDonationGoal).setText("1500")
        connectStripe(wizard)
        wizard.next(7)
        assertEquals(8, wizard.onPage())

        wizard.page(8).findViewById<View>(R.id.btnSubmit).performClick()
        val approval = Robolectric.buildActivity(ApprovalFundraiserActivity::class.java, wizard.nextStarted()).setup().get()
        val made = idleUntil { server.store.fundraisers.values.singleOrNull { it["name"] == name } }
        assertEquals("PENDING", server.store.status(made))
        assertEquals("INDIVIDUAL", made["type"])
        // The goal typed as 1500 is stored as the number 1500.0.
        assertEquals(1500.0, made["donation_goal"])
        // The stored fundraiser has one image from the picked photo, and the link stored as a
        // one-element list.
        assertEquals(1, (made["images"] as List<*>).size)
        assertEquals(listOf("https://www.youtube.com/watch?v=dQw4w9WgXcQ"), made["youtube"])
        assertEquals(approval.getString(R.string.published_fundraiser), approval.findViewById<TextView>(R.id.tvSubmitDescribe).text.toString())
    }

    @Test
    fun whatWasEnteredOutlivesTheWizardBeingRecreated() {
        StubBackend.signUp()
        KoinContextHandler.get().get<Repository>().getProfile().await()
        val controller = Robolectric.buildActivity(CreateFundraiserActivity::class.java).setup()
        controller.get().page(0).choose(R.id.viewType, "Individual")
        controller.get().next(0, R.id.btnTypeNext)
        controller.get().page(1).findViewById<EditText>(R.id.etTitle).setText("Fix Ada's wheelchair")

        // turned, as Android rebuilds the screen
        controller.recreate()
        // After the rebuild, the cache still holds the type chosen and the title typed before it.
        idle()
        assertEquals("INDIVIDUAL" to "Fix Ada's wheelchair", CreateFundraiserCache.data.type to CreateFundraiserCache.data.name)
    }

    @Test
    fun aTaxDeductibleCharityIsSubmittedOnceTheLookupAnswersForItsEmployerId() {
        val wizard = signedInWizard()
        val name = "Balls for the Tigers ${System.nanoTime()}"
        // a charity filled in on the earlier pages; its payment page and the review are driven
        CreateFundraiserCache.data.apply {
            type = "CHARITY"; this.name = name; description = "Balls and nets"; organizationName = "Tigers Youth Soccer"
            categories = listOf("cat-cha-hunger"); address = "1 Field Way"; city = "Pflugerville"; state = "TX"; zipCode = "78660"
            startDate = Utils.apiStringFromDate(java.util.Date())
        }
        // onDataChanged is called once the cache is filled directly, before the pager jumps to the
        // payment page at index 7.
        wizard.onDataChanged()
        wizard.findViewById<ViewPager>(R.id.vpCreateFundraiser).currentItem = 7
        idle()
        val payment = wizard.page(7)
        payment.findViewById<EditText>(R.id.etDonationGoal).setText("4200")
        // lnYes marks the charity tax-deductible, and the employer identifier entered afterwards
        // is stored with it.
        payment.findViewById<View>(R.id.lnYes).performClick()
        payment.findViewById<EditText>(R.id.etIdentifierNumber).setText("74-3158260")
        connectStripe(wizard)
        wizard.next(7)

        wizard.page(8).findViewById<View>(R.id.btnSubmit).performClick()
        // the screens started for a result before (Stripe Connect) are in the same queue
        idleUntil { shadowOf(wizard).nextStartedActivity?.component?.className?.takeIf { it == ApprovalFundraiserActivity::class.java.name } }
        val made = server.store.fundraisers.values.single { it["name"] == name }
        assertEquals("PENDING", server.store.status(made))
        assertEquals(true, made["tax_deductible"])
        assertEquals("74-3158260", made["employer_identifier_number"])
    }

    @Test
    fun theCategoryPageAsksWhatEachTypeNeeds() {
        val wizard = signedInWizard()
        // Goes back with ivBack to the first page, then picks the type and fills the title and
        // description, so the category page is reached fresh for each type.
        fun reachCategoryPageAs(type: String): View {
            while (wizard.onPage() > 0) wizard.findViewById<View>(R.id.ivBack).performClick()
            wizard.page(0).choose(R.id.viewType, type)
            wizard.next(0, R.id.btnTypeNext)
            wizard.page(1).findViewById<EditText>(R.id.etTitle).setText("Any title")
            wizard.next(1)
            wizard.page(2).field(R.id.viewDesc).setText("Any description")
            wizard.next(2)
            return wizard.page(3)
        }
        // The category page's Next is judged by isClickable.
        val next = { page: View -> page.findViewById<View>(R.id.btnTypeNext).isClickable }

        val school = reachCategoryPageAs("School")
        assertEquals(View.GONE, school.findViewById<View>(R.id.viewOrganization).visibility)
        // A school hides the organization field and needs a district, a school name and a group
        // name. Two of the three still leave Next unclickable.
        assertFalse(next(school))
        school.field(R.id.viewSchoolDistrict).setText("Travis County")
        school.field(R.id.viewSchoolName).setText("Lincoln Elementary")
        assertFalse(next(school))
        school.field(R.id.viewGroupName).setText("PTA")
        assertTrue(next(school))

        val church = reachCategoryPageAs("Church")
        assertFalse(next(church))
        church.field(R.id.viewOrganization).setText("St. Mark's")
        assertFalse(next(church)) // a church also needs its category
        church.choose(R.id.viewCategory, "Mission")
        assertTrue(next(church))

        val sports = reachCategoryPageAs("Youth Sports")
        // Youth Sports hides the category and needs only an organization, so an empty one keeps
        // Next unclickable.
        assertEquals(View.GONE, sports.findViewById<View>(R.id.viewCategory).visibility)
        sports.field(R.id.viewOrganization).setText("")
        assertFalse(next(sports))
        sports.field(R.id.viewOrganization).setText("Tigers U12")
        assertTrue(next(sports))
    }

    @Test
    fun theReviewChecksLinksAndTheBackendBeforeADraftIsSaved() {
        val wizard = signedInWizard()
        // a charity filled in on the earlier pages, without a Stripe account yet
        CreateFundraiserCache.data.apply {
            type = "CHARITY"; name = "Feed the Eastside"; description = "Meals for families"; organizationName = "Eastside Pantry"
            categories = listOf("cat-cha-hunger"); address = "1 Main St"; city = "Austin"; state = "TX"; zipCode = "78701"
            startDate = Utils.apiStringFromDate(java.util.Date()); taxDeductible = false; donationGoal = 900.0
        }
        wizard.onDataChanged()
        wizard.findViewById<ViewPager>(R.id.vpCreateFundraiser).currentItem = 8
        idle()
        val review = wizard.page(8)
        assertFalse(review.findViewById<View>(R.id.btnSubmit).isClickable) // submitting needs a Stripe account
        fun saveDraft(): String? {
            // Resetting the dialog record means only a dialog from this tap is read. A started
            // screen yields an empty string instead, and peek leaves it in the queue for
            // nextStarted later.
            ShadowDialog.reset()
            review.findViewById<View>(R.id.btnSaveDraft).performClick()
            return idleUntil { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.tvString)?.text?.toString() ?: shadowOf(wizard).peekNextStartedActivity()?.let { "" } }
        }

        // A link that is not a YouTube watch link is refused with the message checked below.
        review.field(R.id.viewYoutube).setText("https://example.org/video")
        assertEquals("Youtube URL is invalid", saveDraft()!!.trim())
        review.field(R.id.viewYoutube).setText("")
        // the backend refuses a name that another fundraiser has
        assertEquals(wizard.getString(R.string.fundraiser_existed), saveDraft())
        // A unique name passes, and the empty answer means the draft screen was started rather
        // than an alert shown.
        val name = "Eastside breakfasts ${System.nanoTime()}"
        review.field(R.id.viewTitle).setText(name)
        assertEquals("", saveDraft())

        // The draft screen is built from the intent the wizard started. The store then holds the
        // fundraiser as DRAFT, with its organization and tax_deductible false.
        Robolectric.buildActivity(SaveDraftFundraiserActivity::class.java, wizard.nextStarted()).setup()
        val draft = server.store.fundraisers.values.single { it["name"] == name }
        assertEquals("DRAFT", server.store.status(draft))
        assertEquals("Eastside Pantry", draft["organization"])
        assertEquals(false, draft["tax_deductible"])
    }
}
