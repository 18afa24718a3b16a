/*
 * Exercises FundraiserDetailActivity against a backend started once for the class, with data made
 * through the Repository or fundraisers the backend already holds. The screen is opened the way
 * the lists open it: the fundraiser goes into the companion first, and then the activity is built.
 * Because the screen's calls answer in any order, checks run inside eventually or idleUntil, and
 * backend state is read under the store's lock through held. Dialogs are found through
 * DialogUtil.mDialog or ShadowDialog, and launched screens are read from the started-intent queue.
 * tearDown resets every global the screen touches.
 */
package net.fenvidor.c4p.ui.activity.fundraisers.detail

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView
import kotlinx.android.synthetic.main.activity_fundraiser_detail.*
import net.fenvidor.c4p.R
import net.fenvidor.c4p.common.dialog.LoginDialog
import net.fenvidor.c4p.common.extension.DialogUtil
import net.fenvidor.c4p.common.util.Utils
import net.fenvidor.c4p.data.StubBackend
import net.fenvidor.c4p.data.await
import net.fenvidor.c4p.data.idleUntil
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.data.nextStarted
import net.fenvidor.c4p.data.remote.model.request.CommentRequest
import net.fenvidor.c4p.data.remote.model.request.CreateFundraiserRequest
import net.fenvidor.c4p.data.remote.model.request.DonatePaymentRequest
import net.fenvidor.c4p.data.remote.model.request.DonationCardRequest
import net.fenvidor.c4p.data.remote.model.request.LogRequest
import net.fenvidor.c4p.data.repository.Repository
import net.fenvidor.c4p.stubserver.StubServer
import net.fenvidor.c4p.ui.activity.fundraisers.FundraiserCampaignManagerActivity
import net.fenvidor.c4p.ui.activity.fundraisers.FundraiserCommentActivity
import net.fenvidor.c4p.ui.activity.fundraisers.FundraiserDonorActivity
import net.fenvidor.c4p.ui.activity.fundraisers.FundraiserLogActivity
import net.fenvidor.c4p.ui.activity.fundraisers.FundraiserParticipantActivity
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The fundraiser detail screen: what it shows, join, share, favourite and report, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class FundraiserDetailActivityTest {

    companion object {
        /**
         * Kept for its store, which the assertions read, and its base URL, which the admin
         * approval uses.
         */
        private lateinit var server: StubServer

        @BeforeClass @JvmStatic
        fun startServer() { server = StubBackend.start() }
    }

    @After
    fun tearDown() {
        DialogUtil.dismiss()
        GlobalStorage.profile = null
        // A companion flag, so it is reset here to keep one test's value out of the next.
        FundraiserDetailActivity.fromMyFundraiser = false
        stopKoin()
    }

    /**
     * Looked up on each use because every test runs in a new Koin context.
     */
    private val repository get() = KoinContextHandler.get().get<Repository>()

    /** A new verified account, signed in, its profile loaded as the app keeps it. */
    private fun signIn(): String {
        StubBackend.signUp()
        repository.getProfile().await()
        // Returns the new user's id so tests can find that user's rows in the store.
        return GlobalStorage.profile!!.id!!
    }

    /** A LIVE fundraiser the signed-in user owns: created and submitted through the Repository, approved as an administrator would. */
    private fun ownLiveFundraiser(youtube: List<String>? = null): String {
        val request = CreateFundraiserRequest().apply {
            type = "INDIVIDUAL"; name = "Roof ${System.nanoTime()}"; description = "A new roof for the clinic"
            donationGoal = 1000.0; categories = listOf("cat-ind-medical"); images = listOf("img-f1"); this.youtube = youtube
        }
        // Created with submit = true; the response data is read as a map to get the new id.
        val id = (repository.createFundraiser(request, true).await().data as Map<*, *>)["id"] as String
        // An empty POST to the admin route approves it; check throws if the call does not succeed.
        val approve = Request.Builder().url(server.baseUrl + "admin/fundraisers/$id/approve").post(RequestBody.create(null, "")).build()
        check(OkHttpClient().newCall(approve).execute().isSuccessful)
        return id
    }

    /** Opens the detail screen as the lists do: the fundraiser handed over in the companion. */
    private fun open(id: String): FundraiserDetailActivity {
        // Fetched before the build because the screen reads the companion when it is created.
        FundraiserDetailActivity.fundraiser = repository.getFundraiserDetail(id, false, "0").await().data!!
        return Robolectric.buildActivity(FundraiserDetailActivity::class.java).setup().get()
    }

    /** Reads the backend stand-in's state under its lock. */
    private fun <T> held(read: StubServer.() -> T): T = synchronized(server.store) { server.read() }

    /**
     * DialogUtil keeps the dialog it shows in mDialog; this waits until one is showing and returns
     * it.
     */
    private fun dialog() = idleUntil { DialogUtil.mDialog?.takeIf { it.isShowing } }

    /** Runs the main looper until [checks] pass (the screen's answers arrive in any order), then once more to show a failure. */
    private fun eventually(checks: () -> Unit) {
        // Every failure inside is swallowed, including idleUntil giving up, so the final checks()
        // call reports the real assertion message.
        runCatching { idleUntil { runCatching(checks).getOrNull() } }
        checks()
    }

    /** Waits for the screen's second round of calls: the campaign managers come last. */
    private fun loaded(screen: FundraiserDetailActivity) = eventually { assertEquals(1, screen.rvManager.adapter!!.itemCount) }

    @Test
    fun detailShowsGalleryProgressAndTheNewestOfEachSection() {
        signIn()
        // Passing a video adds a video page after the photo in the gallery.
        val id = ownLiveFundraiser(listOf("https://www.youtube.com/watch?v=dQw4w9WgXcQ"))
        // The log is posted by the owner, before the test switches to a second account.
        repository.postFundraiserLog(LogRequest("FUNDRAISER", id, "The roofers start on Monday", listOf())).await()
        // a second person comments, joins and gives 250 by card
        signIn()
        repository.postFundraiserComment(CommentRequest("Good luck!", id, listOf())).await()
        repository.postJoinFundraiser(id).await()
        val card = repository.donatePaymentMethod(DonatePaymentRequest("CARD", "tok_visa_4242", true)).await().data!!
        // 250 against the 1000 goal gives the progress of 25 checked below.
        repository.donationCard(DonationCardRequest(250, true, id, "", card.id)).await()

        val screen = open(id)
        // Several calls fill the screen in any order, so all the checks are retried together until
        // they pass.
        eventually {
            assertEquals(FundraiserDetailActivity.fundraiser.name, screen.tvTitle.text.toString())
            assertEquals(Utils.formatNumber(250.0), screen.tvRaiseAmount.text.toString())
            assertEquals(Utils.formatNumber(1000.0), screen.tvDonationGoal.text.toString())
            assertEquals(25, screen.progressBar.progress)
            assertEquals("A new roof for the clinic", screen.tvDescriptionContent.getFullText())
            // one photo and the video page, with the dots
            assertEquals(2, screen.viewPagerDetailImage.adapter!!.count)
            assertEquals(View.VISIBLE, screen.indicator.visibility)
            assertEquals("Good luck!", screen.tvDescriptionComment.getFullText())
            assertEquals("Ada Lane", screen.tvNameComment.text.toString())
            assertEquals("The roofers start on Monday", screen.tvDescriptionLog.getFullText())
            assertEquals(screen.getString(R.string.read_donor, "1"), screen.tvReadDonors.text.toString())
            assertEquals(screen.getString(R.string.read_participant, "1"), screen.tvReadParticipants.text.toString())
            assertEquals(1, screen.recyclerViewParticipants.adapter!!.itemCount)
            assertEquals(screen.getString(R.string.read_manager, "1"), screen.tvReadManager.text.toString())
            assertEquals(1, screen.rvManager.adapter!!.itemCount)
        }
        // the video page's full-screen button opens the full-screen player, which hands back where it stopped
        screen.viewPagerDetailImage.findViewById<YouTubePlayerView>(R.id.playerView).enterFullScreen()
        val video = screen.nextStarted()
        assertEquals("https://www.youtube.com/watch?v=dQw4w9WgXcQ", video.getStringExtra(YoutubeActivity.YOUTUBE))
        val player = Robolectric.buildActivity(YoutubeActivity::class.java, video).setup().get()
        // Leaving full screen finishes the player and returns START_SECONDS as its result.
        player.findViewById<YouTubePlayerView>(R.id.playerView).exitFullScreen()
        assertTrue(player.isFinishing)
        assertTrue(shadowOf(player).resultIntent.hasExtra(YoutubeActivity.START_SECONDS))

        // each "see all" link opens its full list
        val lists = mapOf(screen.tvReadComment to FundraiserCommentActivity::class, screen.tvReadLog to FundraiserLogActivity::class,
            screen.tvReadDonors to FundraiserDonorActivity::class, screen.tvReadParticipants to FundraiserParticipantActivity::class,
            screen.tvReadManager to FundraiserCampaignManagerActivity::class)
        // Each click's intent is taken off the started queue, so each assertion sees only its own
        // link's launch.
        for ((link, list) in lists) {
            link.performClick()
            assertEquals(list.java.name, screen.nextStarted().component!!.className)
        }
    }

    @Test
    fun joiningShowsTheSuccessDialogWhoseButtonsShare() {
        val me = signIn()
        // fund-1 is a fundraiser the backend already holds and the new user has not joined.
        val screen = open("fund-1")
        // Waits for the last round of calls so that clicks land on a fully loaded screen.
        loaded(screen)

        screen.lnJoin.performClick()
        val dialog = dialog()
        // The join is already recorded in the store while the success dialog is showing.
        assertTrue(held { store.participants.any { it["_fundraiser"] == "fund-1" && it["_user"] == me } })
        val refCode = GlobalStorage.profile!!.refCode!!
        assertEquals(refCode, dialog.findViewById<TextView>(R.id.tvLinkShare).text.toString())
        // the seed's PARTICIPANT_EARN_POINT is "1|1"
        assertTrue(dialog.findViewById<TextView>(R.id.tvReferFriends).text.contains("you earn 1 point for every $1 they donate"))
        // After joining, the join button reads Share in capitals.
        assertEquals(screen.getString(R.string.share).toUpperCase(), screen.tvJoin.text.toString())
        // The participants link appears once the screen has loaded again after the join.
        idleUntil { screen.tvReadParticipants.takeIf { it.visibility == View.VISIBLE } }

        dialog.findViewById<View>(R.id.ivShareEmail).performClick()
        val mail = screen.nextStarted()
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        // The shared text ends with the fundraiser's path and the user's ref code.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("/fundraisers/fund-1/?ref=$refCode"))
        // Sharing by email records exactly one share for this user and fundraiser.
        idleUntil { held { store.shares.count { it["_user"] == me && it["_fundraiser"] == "fund-1" } }.takeIf { it == 1 } }
    }

    @Test
    fun aJoinedUsersShareButtonSharesAndTheShareIsRecordedOnce() {
        val me = signIn()
        // Joined in advance, so the screen opens with Share on the button.
        repository.postJoinFundraiser("fund-4").await()
        val screen = open("fund-4")
        idleUntil { screen.tvJoin.takeIf { it.text.toString() == screen.getString(R.string.share).toUpperCase() } }

        // copy link, the sheet's last row
        screen.lnJoin.performClick()
        // The sheet's list is measured and laid out so that its rows have view holders that can be
        // clicked.
        var sheet = ShadowDialog.getLatestDialog()
        sheet.findViewById<RecyclerView>(R.id.fundDialogRv).also { it.measure(0, 0); it.layout(0, 0, 1000, 2000) }
            .findViewHolderForAdapterPosition(4)!!.itemView.performClick()
        val clipboard = screen.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertTrue(clipboard.primaryClip!!.getItemAt(0).text.toString().endsWith("/fundraisers/fund-4/?ref=" + GlobalStorage.profile!!.refCode))
        idleUntil { held { store.shares.count { it["_user"] == me && it["_fundraiser"] == "fund-4" } }.takeIf { it == 1 } }

        // Twitter, the second row: the share screen opens, and no second share is recorded
        screen.lnJoin.performClick()
        sheet = ShadowDialog.getLatestDialog()
        sheet.findViewById<RecyclerView>(R.id.fundDialogRv).also { it.measure(0, 0); it.layout(0, 0, 1000, 2000) }
            .findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertTrue(screen.nextStarted().getStringExtra("link")!!.contains("/fundraisers/fund-4/"))
        // pulled to refresh, the screen counts the one share
        screen.onRefresh()
        // The refreshed count comes from the backend, so it is awaited.
        eventually { assertEquals("1 shares", screen.tvShare.text.toString()) }
        // Still one share after the second row, so opening that share screen recorded nothing
        // more.
        assertEquals(1, held { store.shares.count { it["_user"] == me && it["_fundraiser"] == "fund-4" } })
    }

    @Test
    fun theHeartMarksAndUnmarksTheFundraiser() {
        val me = signIn()
        val screen = open("fund-5")
        // A favourite row links the user to the fundraiser through _id.
        fun marked() = held { store.favorites.any { it["_user"] == me && it["_id"] == "fund-5" } }
        // Reads which drawable resource the heart was last set from.
        fun heart() = shadowOf(screen.ivFavorite.drawable).createdFromResId
        loaded(screen)

        screen.ivFavorite.performClick()
        // The filled heart shows once the mark is saved, and only then is the store checked.
        idleUntil { heart().takeIf { it == R.drawable.ic_heart } }
        assertTrue(marked())

        screen.ivFavorite.performClick()
        // ic_heart_1 is the unmarked heart.
        idleUntil { heart().takeIf { it == R.drawable.ic_heart_1 } }
        assertFalse(marked())
    }

    @Test
    fun aReportIsConfirmedThenSentAndTheRowIsDisabled() {
        val me = signIn()
        val screen = open("fund-6")
        loaded(screen)

        screen.lnReport.performClick()
        // The report form is the dialog DialogUtil shows; choosing lnOption2 replaces it with a
        // second dialog whose btnDiscardReview sends the report.
        val form = dialog()
        form.findViewById<EditText>(R.id.edContent).setText("Looks like spam")
        form.findViewById<View>(R.id.lnOption2).performClick()
        dialog().findViewById<View>(R.id.btnDiscardReview).performClick()

        // The dialog with ivClose is the one shown after sending, so the report is stored by the
        // time it appears.
        idleUntil { DialogUtil.mDialog?.takeIf { it.isShowing && it.findViewById<View>(R.id.ivClose) != null } }
        assertEquals("Looks like spam", held { store.reports.single { it["_user"] == me }["message"] })
        assertFalse(screen.lnReport.isEnabled)
        // After reporting, the row is disabled and dimmed to 0.3 alpha.
        assertEquals(0.3f, screen.lnReport.alpha)
    }

    @Test
    fun guestsAreAskedToSignInToJoinOrReport() {
        // No signIn here, so the screen is seen by a guest.
        val guest = open("fund-7")
        loaded(guest)
        assertEquals(View.VISIBLE, guest.lnJoin.visibility)
        assertEquals(View.VISIBLE, guest.lnDonate.visibility)
        for (action in listOf(guest.lnJoin, guest.lnReport)) {
            action.performClick()
            assertTrue(ShadowDialog.getLatestDialog() is LoginDialog && ShadowDialog.getLatestDialog().isShowing)
            ShadowDialog.getLatestDialog().dismiss()
        }
        // Neither tap created a participant row for the guest.
        assertTrue(held { store.participants.none { it["_fundraiser"] == "fund-7" } })
    }

    @Test
    fun aCompletedCharityShowsMissionAndStoryButNoJoinAndAMissingOneGoesBack() {
        // fund-8 is a completed charity fundraiser the backend already holds.
        val ended = open("fund-8")
        loaded(ended)
        assertEquals(View.VISIBLE, ended.tvEnded.visibility)
        assertEquals(View.GONE, ended.lnJoin.visibility)
        assertEquals(View.GONE, ended.lnDonate.visibility)
        assertEquals("Warm Hands", ended.tvTitle.text.toString())
        assertEquals(View.VISIBLE, ended.lnCharityDescription.visibility)
        // The mission and story tabs swap the text shown in tvDescriptionContent.
        ended.lnMissionStatement.performClick()
        assertEquals("Coats for 500 children.", ended.tvDescriptionContent.getFullText())
        ended.lnOurStory.performClick()
        assertEquals("We reached our goal last winter.", ended.tvDescriptionContent.getFullText())

        // A copy of the last fundraiser with an id the backend does not know; the screen shows the
        // not-found alert, and OK finishes it.
        FundraiserDetailActivity.fundraiser = FundraiserDetailActivity.fundraiser.copy(id = "no-such-fundraiser")
        val missing = Robolectric.buildActivity(FundraiserDetailActivity::class.java).setup().get()
        val alert = dialog()
        assertEquals(missing.getString(R.string.message_fundraiser_not_found), alert.findViewById<TextView>(R.id.tvString).text.toString())
        alert.findViewById<View>(R.id.btnOK).performClick()
        assertTrue(missing.isFinishing)
    }
}
