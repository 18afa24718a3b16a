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
import net.fenvidor.c4p.common.util.Utils
import net.fenvidor.c4p.data.StubBackend
import net.fenvidor.c4p.data.await
import net.fenvidor.c4p.data.idleUntil
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.data.nextStarted
import net.fenvidor.c4p.data.repository.Repository
import net.fenvidor.c4p.stubserver.StubServer
import net.fenvidor.c4p.ui.activity.fundraisers.ApprovalFundraiserActivity
import net.fenvidor.c4p.ui.activity.fundraisers.CreateFundraiserCache
import net.fenvidor.c4p.ui.activity.fundraisers.adapter.CreateFundPagerAdapter
import org.junit.After
import org.junit.Assert.assertEquals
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
        CreateFundraiserCache.reset()
        GlobalStorage.profile = null
        stopKoin()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun CreateFundraiserActivity.page(index: Int): View =
        (findViewById<ViewPager>(R.id.vpCreateFundraiser).adapter as CreateFundPagerAdapter).fragmentList[index].requireView()

    /** Taps a page's Next and lets the pager scroll there frame by frame, as drawing would. */
    private fun CreateFundraiserActivity.next(page: Int, button: Int = R.id.btnNext) {
        page(page).findViewById<View>(button).performClick()
        val pager = findViewById<ViewPager>(R.id.vpCreateFundraiser)
        repeat(40) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16))
            pager.computeScroll()
        }
    }

    private fun CreateFundraiserActivity.onPage(): Int = findViewById<ViewPager>(R.id.vpCreateFundraiser).currentItem

    private fun View.field(row: Int): EditText = findViewById<View>(row).findViewWithTag("EditText")

    /** Taps the row that opens a SelectionDialog and picks [value]. */
    private fun View.choose(row: Int, value: String) {
        // the choices arrive from the backend: until then the dialog opens empty
        val list = idleUntil {
            findViewById<View>(row).findViewWithTag<View>("ViewClick").performClick()
            val dialog = ShadowDialog.getLatestDialog()
            dialog.findViewById<RecyclerView>(R.id.fundDialogRv).takeIf { it.adapter!!.itemCount > 0 } ?: null.also { dialog.dismiss() }
        }
        list.measure(0, 0); list.layout(0, 0, 1000, 3000)
        val position = (0 until list.adapter!!.itemCount).first {
            list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.tvType).text.toString().equals(value, true)
        }
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        idle()
    }

    /** Plays the result [screen] hands back for the request the wizard made last. */
    private fun Activity.answer(result: Intent) {
        val request = idleUntil { shadowOf(this).nextStartedActivityForResult }
        shadowOf(this).receiveResult(request.intent, Activity.RESULT_OK, result)
        idle()
    }

    private fun connectStripe(wizard: CreateFundraiserActivity) {
        wizard.page(7).findViewById<View>(R.id.btnStripeConnect).performClick()
        val request = idleUntil { shadowOf(wizard).nextStartedActivityForResult }
        val connect = Robolectric.buildActivity(StripeConnectActivity::class.java, request.intent).setup().get()
        val webView = connect.findViewById<WebView>(R.id.webView)
        val state = Uri.parse(shadowOf(webView).lastLoadedUrl).getQueryParameter("state")
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://return.example/?state=${Uri.encode(state)}&code=ac_ok")
        shadowOf(wizard).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(connect).resultIntent)
        idleUntil { CreateFundraiserCache.data.stripeAccount }
    }

    private fun signedInWizard(): CreateFundraiserActivity {
        StubBackend.signUp()
        KoinContextHandler.get().get<Repository>().getProfile().await()
        val wizard = Robolectric.buildActivity(CreateFundraiserActivity::class.java).setup().get()
        return wizard
    }

    @Test
    fun anIndividualFundraiserIsSubmittedForApproval() {
        val wizard = signedInWizard()
        val name = "Fix Ada's wheelchair ${System.nanoTime()}"

        wizard.page(0).choose(R.id.viewType, "Individual")
        wizard.next(0, R.id.btnTypeNext)
        wizard.page(1).findViewById<EditText>(R.id.etTitle).setText(name)
        wizard.next(1)
        wizard.page(2).field(R.id.viewDesc).setText("A new chair so Ada can get to school.")
        wizard.next(2)
        wizard.page(3).choose(R.id.viewCategory, "Medical")
        wizard.next(3, R.id.btnTypeNext)

        // an individual has no start date; the end date comes from the calendar
        wizard.page(4).findViewById<View>(R.id.tvEndDate).performClick()
        val end = Calendar.getInstance().apply { add(Calendar.MONTH, 2) }.time
        wizard.answer(Intent().putExtra("date", Utils.stringFromDate(end)))
        wizard.next(4)
        assertEquals(5, wizard.onPage())

        // a photo from the gallery through the picker
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val media = wizard.page(5).findViewById<RecyclerView>(R.id.rvMedia)
        idle(); media.measure(0, 0); media.layout(0, 0, 1000, 1000)
        media.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val options = idleUntil { ShadowDialog.getLatestDialog() as? AlertDialog }
        options.listView.performItemClick(null, 1, 1)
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
        val made = server.store.fundraisers.values.single { it["name"] == name }
        assertEquals("PENDING", server.store.status(made))
        assertEquals("INDIVIDUAL", made["type"])
        assertEquals(1500.0, made["donation_goal"])
        assertEquals(1, (made["images"] as List<*>).size)
        assertEquals(listOf("https://www.youtube.com/watch?v=dQw4w9WgXcQ"), made["youtube"])
        assertEquals(approval.getString(R.string.published_fundraiser), approval.findViewById<TextView>(R.id.tvSubmitDescribe).text.toString())
    }
}
