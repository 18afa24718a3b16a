/*
 * Exercises the screens opened from a fundraiser's lists against a StubServer started once for the
 * class, with accounts and data made through the Koin-provided Repository. Each test signs in one
 * or more new accounts and makes a LIVE fundraiser owned by one of them. That fundraiser is placed
 * in FundraiserDetailActivity's static fields, which the screens, built with no intent, are
 * expected to read. Replies from background threads are awaited through idleUntil polls, and
 * server state is read under the store lock through held. tearDown dismisses the shared dialog and
 * resets those statics.
 */
package net.fenvidor.c4p.ui.activity.fundraisers

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.activity_fundraiser_participant_detail.*
import net.fenvidor.c4p.R
import net.fenvidor.c4p.common.extension.DialogUtil
import net.fenvidor.c4p.common.views.readmore.ReadMoreView2
import net.fenvidor.c4p.data.StubBackend
import net.fenvidor.c4p.data.await
import net.fenvidor.c4p.data.idleUntil
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.data.nextStarted
import net.fenvidor.c4p.data.prefs.UserPrefs
import net.fenvidor.c4p.data.remote.model.request.CommentRequest
import net.fenvidor.c4p.data.remote.model.request.CreateFundraiserRequest
import net.fenvidor.c4p.data.remote.model.request.DonatePaymentRequest
import net.fenvidor.c4p.data.remote.model.request.DonationCardRequest
import net.fenvidor.c4p.data.repository.Repository
import net.fenvidor.c4p.stubserver.StubServer
import net.fenvidor.c4p.ui.activity.fundraisers.detail.FundraiserDetailActivity
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The screens a fundraiser's lists open: comments and updates, donations, participants, campaign managers. */
@RunWith(RobolectricTestRunner::class)
class FundraiserManageScreensTest {

    companion object {
        private lateinit var server: StubServer

        @BeforeClass @JvmStatic
        fun startServer() { server = StubBackend.start() }
    }

    @After
    fun tearDown() {
        // DialogUtil.mDialog is shared, so without this a dialog left from one test would be what
        // dialog() finds in the next.
        DialogUtil.dismiss()
        GlobalStorage.profile = null
        FundraiserDetailActivity.fromMyFundraiser = false
        FundraiserDetailActivity.dataCampaignmanagers = null
        stopKoin()
    }

    /**
     * The Repository is looked up on every access instead of being held, because Koin is stopped
     * after each test.
     */
    private val repository get() = KoinContextHandler.get().get<Repository>()

    /** A new verified account, signed in, its profile loaded; returns its e-mail. */
    private fun signIn(): String = StubBackend.signUp().also { repository.getProfile().await() }

    /**
     * Restores a saved token and reloads the profile, which switches the signed-in user without a
     * new sign-up.
     */
    private fun signInAgain(token: String) {
        UserPrefs.saveAccessToken(token)
        repository.getProfile().await()
    }

    /** A LIVE fundraiser the signed-in user owns (submitted, then approved as an administrator would), handed to the screens. */
    private fun ownLiveFundraiser(): String {
        // nanoTime keeps the name distinct across the fundraisers made in one run.
        val request = CreateFundraiserRequest().apply {
            type = "INDIVIDUAL"; name = "Garden ${System.nanoTime()}"; donationGoal = 500.0; categories = listOf("cat-ind-medical")
        }
        // The reply's data is a plain map here, so the id is read by key.
        val id = (repository.createFundraiser(request, true).await().data as Map<*, *>)["id"] as String
        // Approval goes through no Repository call, so a bare OkHttp POST with an empty body hits
        // the server's admin route; check throws if it does not succeed.
        val approve = Request.Builder().url(server.baseUrl + "admin/fundraisers/$id/approve").post(RequestBody.create(null, "")).build()
        check(OkHttpClient().newCall(approve).execute().isSuccessful)
        // The detail loaded after approval is the fundraiser the screens show.
        FundraiserDetailActivity.fundraiser = repository.getFundraiserDetail(id, false, "0").await().data!!
        return id
    }

    /**
     * Runs read against the server while holding its store lock, so no request changes the store
     * mid-read.
     */
    private fun <T> held(read: StubServer.() -> T): T = synchronized(server.store) { server.read() }

    /**
     * Each poll measures and lays out the list at 1000 by 4000 pixels so it creates holders.
     * Polling ends once the adapter has count items and positions 0 to count-1 all have views;
     * rows(2), for example, waits for rows 0 and 1.
     */
    private fun RecyclerView.rows(count: Int): List<View> = idleUntil {
        measure(0, 0); layout(0, 0, 1000, 4000)
        (0 until count).map { findViewHolderForAdapterPosition(it)?.itemView }.takeIf { adapter!!.itemCount >= count && null !in it }
    }.map { it!! }

    /**
     * Waits until the shared DialogUtil dialog is showing and returns it.
     */
    private fun dialog() = idleUntil { DialogUtil.mDialog?.takeIf { it.isShowing } }

    @Test
    fun commentsAreListedNewestFirstAndTheOwnerPostsAnUpdate() {
        signIn()
        val id = ownLiveFundraiser()
        // The two comments are posted in this order, and the list is expected to show them newest
        // first.
        repository.postFundraiserComment(CommentRequest("First!", id, listOf())).await()
        repository.postFundraiserComment(CommentRequest("Looking great", id, listOf())).await()
        val comments = Robolectric.buildActivity(FundraiserCommentActivity::class.java).setup().get()
        val rows = comments.findViewById<RecyclerView>(R.id.rvComment).rows(2)
        assertEquals("Looking great", rows[0].findViewById<ReadMoreView2>(R.id.tvComment).getFullText())
        assertEquals("First!", rows[1].findViewById<ReadMoreView2>(R.id.tvComment).getFullText())

        val updates = Robolectric.buildActivity(FundraiserLogActivity::class.java).setup()
        val logs = updates.get()
        // No updates exist yet, so the empty view shows before one is written.
        idleUntil { logs.findViewById<View>(R.id.rlEmpty).takeIf { it.visibility == View.VISIBLE } }
        logs.findViewById<View>(R.id.edComment).performClick()
        val write = Robolectric.buildActivity(FundraiserWriteLogActivity::class.java, logs.nextStarted()).setup().get()
        write.findViewById<TextView>(R.id.etContent).text = "The beds are planted"
        write.findViewById<View>(R.id.tvSend).performClick()
        // Polls until the writer closes after sending.
        idleUntil { write.isFinishing.takeIf { it } }
        // single fails unless exactly one stored update belongs to this fundraiser.
        assertEquals("The beds are planted", held { store.logs.single { it["object_id"] == id }["content"] })

        // back on the updates list, it reloads
        updates.pause().stop().restart().start().resume()
        val row = logs.findViewById<RecyclerView>(R.id.rvComment).rows(1)[0]
        assertEquals("The beds are planted", row.findViewById<ReadMoreView2>(R.id.tvComment).getFullText())
        assertEquals(View.GONE, logs.findViewById<View>(R.id.rlEmpty).visibility)
    }

    @Test
    fun donationsAreListedAndExportedByEmail() {
        val owner = signIn()
        // The owner's token is kept so signInAgain can return to this account after the donor's
        // calls.
        val ownerToken = UserPrefs.getAccessToken()!!
        val id = ownLiveFundraiser()
        signIn()
        // The second account saves a card payment method and donates 40 and then 10 with it.
        val card = repository.donatePaymentMethod(DonatePaymentRequest("CARD", "tok_visa_4242", true)).await().data!!
        repository.donationCard(DonationCardRequest(40, true, id, "", card.id)).await()
        repository.donationCard(DonationCardRequest(10, false, id, "", card.id)).await()
        // Back as the owner, with fromMyFundraiser set, the donor list offers export.
        signInAgain(ownerToken)
        FundraiserDetailActivity.fromMyFundraiser = true

        val donors = Robolectric.buildActivity(FundraiserDonorActivity::class.java).setup().get()
        val rows = donors.findViewById<RecyclerView>(R.id.rvComment).rows(2).map { it.findViewById<TextView>(R.id.tvName).text.toString() }
        // both made within one second: their order is the server's
        assertEquals(setOf(donors.getString(R.string.name_anonymous) + " donated $10 and earned 10 points", "Ada Lane donated $40 and earned 40 points"), rows.toSet())
        donors.findViewById<View>(R.id.lnExport).performClick()
        dialog()
        // The export mail is the latest in the outbox and goes to the owner, with a
        // semicolon-separated line per donation that ends in 40.0 for the named gift.
        val mail = held { store.outbox.last() }
        assertEquals(owner, mail["to"])
        assertTrue(mail["text"].toString().contains("Ada Lane;40.0"))
    }

    @Test
    fun aParticipantIsDisabledFromTheListAndTheListIsExported() {
        val owner = signIn()
        val ownerToken = UserPrefs.getAccessToken()!!
        val id = ownLiveFundraiser()
        signIn()
        // The joining account's id is used below to find its participant record on the server.
        val participant = GlobalStorage.profile!!.id
        repository.postJoinFundraiser(id).await()
        signInAgain(ownerToken)
        FundraiserDetailActivity.fromMyFundraiser = true

        val listScreen = Robolectric.buildActivity(FundraiserParticipantActivity::class.java).setup()
        val list = listScreen.get()
        list.findViewById<RecyclerView>(R.id.rvComment).rows(1)[0].performClick()
        val detail = Robolectric.buildActivity(FundraiserParticipantDetailActivity::class.java, list.nextStarted()).setup().get()
        // A new participant starts as active_status.
        assertEquals(detail.getString(R.string.active_status), detail.tvStatus.text.toString())
        detail.lnChangeStatus.performClick()
        // btnOption2 in the status dialog is the choice that disables.
        dialog().findViewById<View>(R.id.btnOption2).performClick()
        idleUntil { detail.tvStatus.text.toString().takeIf { it == detail.getString(R.string.disable) } }
        // The server's participant record for this fundraiser and user now has enabled false.
        assertEquals(false, held { store.participants.single { it["_fundraiser"] == id && it["_user"] == participant }["enabled"] })
        // back on the list, it reloads and shows the change
        listScreen.pause().resume()
        idleUntil { list.findViewById<RecyclerView>(R.id.rvComment).rows(1)[0].findViewById<TextView>(R.id.tvStatus).text.toString()
            .takeIf { it == list.getString(R.string.disable) } }

        list.findViewById<View>(R.id.lnExport).performClick()
        dialog()
        // The exported line gives the participant's name followed by its enabled flag, false.
        val mail = held { store.outbox.last() }
        assertEquals(owner, mail["to"])
        assertTrue(mail["text"].toString().contains("Ada Lane;false"))
    }

    @Test
    fun aManagerIsFoundAddedAndRemoved() {
        // The helper account is made first so its e-mail and id are known; the second sign-in owns
        // the fundraiser.
        val helper = signIn()
        val helperId = GlobalStorage.profile!!.id
        signIn()
        val id = ownLiveFundraiser()
        // Reads the server's manager list for the fundraiser under the store lock.
        fun managers() = held { store.managers(store.fundraisers[id]!!) }

        val list = Robolectric.buildActivity(FundraiserCampaignManagerActivity::class.java).setup()
        val managersScreen = list.get()
        val rv = managersScreen.findViewById<RecyclerView>(R.id.rvCampaignManager)
        // Waits for the first row before adding, so the list has loaded.
        rv.rows(1)
        managersScreen.findViewById<View>(R.id.tvAdd).performClick()
        val search = Robolectric.buildActivity(SearchCampaignManagerActivity::class.java, managersScreen.nextStarted()).setup().get()
        val box = search.findViewById<TextView>(R.id.etSearchManager)
        box.text = "nobody-${System.nanoTime()}"
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // An unused name finds nobody, and the empty view shows.
        idleUntil { search.findViewById<View>(R.id.rlEmpty).takeIf { it.visibility == View.VISIBLE } }
        box.text = helper
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // Searching by the helper's e-mail finds one row, and lnAdd adds that user; the next line
        // waits until the server lists the helper.
        search.findViewById<RecyclerView>(R.id.rvCampaignManager).rows(1)[0].findViewById<View>(R.id.lnAdd).performClick()
        idleUntil { managers().takeIf { helperId in it } }
        search.finish()

        // After the restart, the list shows the helper next to the owner. The helper's row is
        // found by e-mail rather than by position.
        list.pause().stop().restart().start().resume()
        rv.rows(2).first { it.findViewById<TextView>(R.id.tvEmail).text.toString() == helper }.findViewById<View>(R.id.lnRemove).performClick()
        // btnDiscardReview is the confirming button of the remove dialog.
        dialog().findViewById<View>(R.id.btnDiscardReview).performClick()
        idleUntil { managers().takeIf { helperId !in it } }
    }

    @Test
    fun othersSeeTheListsWithoutExportStatusChangeOrWritingAnUpdate() {
        // The first account owns the fundraiser; the second joins it and is the one viewing the
        // screens.
        signIn()
        val id = ownLiveFundraiser()
        signIn()
        repository.postJoinFundraiser(id).await()

        val participants = Robolectric.buildActivity(FundraiserParticipantActivity::class.java).setup().get()
        // For a non-owner the bottom bar, which holds export, is hidden.
        assertEquals(View.GONE, participants.findViewById<View>(R.id.rlBottom).visibility)
        participants.findViewById<RecyclerView>(R.id.rvComment).rows(1)[0].performClick()
        val detail = Robolectric.buildActivity(FundraiserParticipantDetailActivity::class.java, participants.nextStarted()).setup().get()
        assertEquals(View.GONE, detail.lnChangeStatus.visibility)

        val donors = Robolectric.buildActivity(FundraiserDonorActivity::class.java).setup().get()
        assertEquals(View.GONE, donors.findViewById<View>(R.id.rlBottom).visibility)
        // The donor list is empty and says no_donors.
        idleUntil { donors.findViewById<TextView>(R.id.tvNodata).text.toString().takeIf { it == donors.getString(R.string.no_donors) } }

        val updates = Robolectric.buildActivity(FundraiserLogActivity::class.java).setup().get()
        assertEquals(View.GONE, updates.findViewById<View>(R.id.lnBottom).visibility)
        val comments = Robolectric.buildActivity(FundraiserCommentActivity::class.java).setup().get()
        // A signed-in non-owner may still comment, so the comment bar shows.
        assertEquals(View.VISIBLE, comments.findViewById<View>(R.id.lnBottom).visibility)
        // With no profile, as for a guest, the comment bar is hidden.
        GlobalStorage.profile = null
        val guestComments = Robolectric.buildActivity(FundraiserCommentActivity::class.java).setup().get()
        assertEquals(View.GONE, guestComments.findViewById<View>(R.id.lnBottom).visibility)
    }
}
