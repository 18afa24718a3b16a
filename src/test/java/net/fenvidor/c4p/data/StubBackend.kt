/*
 * Connects Robolectric tests to a stub server that runs in the test JVM, and supplies helpers that
 * wait for work landing on the main looper. start() launches the server once and writes its URLs
 * into the c4p.api.host and c4p.nonprofit.host system properties, so it has to run before the
 * Application is created. signUp() then needs the Koin context that this Application starts.
 * Network results arrive on the main thread, so await, idleUntil and waitFor all drive
 * Robolectric's main looper in a polling loop with a short sleep, and throw AssertionError at
 * their deadline. The view helpers lay out a screen and collect its visible texts for assertions.
 */
package net.fenvidor.c4p.data

import android.os.Looper
import io.reactivex.Observable
import net.fenvidor.c4p.data.prefs.UserPrefs
import net.fenvidor.c4p.data.repository.Repository
import net.fenvidor.c4p.stubserver.StubServer
import okhttp3.OkHttpClient
import okhttp3.Request
import org.koin.core.context.KoinContextHandler
import org.robolectric.Shadows.shadowOf

/**
 * Test helper: the backend stand-in in this process on a free port, with the app pointed at it.
 * Call start() before the Application is created (in @BeforeClass). One server serves the whole
 * test JVM (one a test class, see the pom), since FileUrlProvider.instance keeps the data source
 * of its first use.
 */
object StubBackend {
    /**
     * The lazy delegate starts the server only on first access, so every test class that calls
     * start() in the same JVM shares one instance and one port.
     */
    private val server: StubServer by lazy { StubServer().start() }

    /**
     * Each call returns the same server and sets the same two properties again, which changes
     * nothing after the first call.
     */
    fun start(): StubServer = server.also {
        System.setProperty("c4p.api.host", it.baseUrl)
        System.setProperty("c4p.nonprofit.host", it.hostUrl)
    }

    /**
     * Makes an e-mail account through the app's Repository (C4PApp must have started Koin), opens
     * the verification link the stand-in sent unless [verified] is false, and keeps its tokens as
     * the sign-up screen does. Returns the e-mail; the password is "Secret123".
     */
    fun signUp(verified: Boolean = true): String {
        // nanoTime makes each address distinct, so accounts made by earlier tests in the same JVM
        // never clash with this one.
        val email = "user${System.nanoTime()}@example.org"
        // await drives the main looper until the Observable emits, so the test thread blocks here
        // until the server has made the account.
        val created = KoinContextHandler.get().get<Repository>().createAccount("Ada", "Lane", email, null, "Secret123", null).await()
        UserPrefs.saveAccessToken(created.token)
        UserPrefs.saveRefreshToken(created.refresh_token)
        if (verified) {
            // The code comes from the newest mail in the server's outbox addressed to this e-mail;
            // last throws NoSuchElementException if no such mail was sent.
            val link = server.baseUrl + "public/users/activate/" + server.outbox.last { it["to"] == email }["code"]
            // A plain OkHttp client calls the server directly, outside the app, and check throws
            // IllegalStateException on any answer that is not 2xx.
            check(OkHttpClient().newCall(Request.Builder().url(link).build()).execute().isSuccessful)
        }
        return email
    }
}

/**
 * The first item of this Observable, or its error thrown. The data sources deliver on the main
 * thread, so its looper is run until a result arrives, for at most [seconds].
 */
fun <T : Any> Observable<T>.await(seconds: Long = 10): T {
    var value: T? = null
    var error: Throwable? = null
    // Only the first emission is kept, because later items are ignored once value is set. The
    // error callback stores the failure so it can be rethrown on the test thread.
    val subscription = subscribe({ if (value == null) value = it }, { error = it })
    val end = System.currentTimeMillis() + seconds * 1000
    // The loop stops on a value, an error or the deadline; with seconds = 10, end is now + 10000
    // ms.
    while (value == null && error == null && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    // Disposing keeps later emissions from writing value after this function has returned.
    subscription.dispose()
    // An error takes precedence over a timeout and is thrown as it is, not wrapped.
    error?.let { throw it }
    return value ?: throw AssertionError("no result within $seconds s")
}

/** Runs the main looper until [found] gives a value (network answers arrive on it), for at most [seconds]. */
fun <T : Any> idleUntil(seconds: Long = 10, found: () -> T?): T {
    val end = System.currentTimeMillis() + seconds * 1000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        // found is checked after each idle, so a value produced by the work that just ran is seen
        // on the same pass.
        found()?.let { return it }
        Thread.sleep(10)
    }
    throw AssertionError("nothing within $seconds s")
}

/** The next activity this one starts, waiting on the main looper for it. */
fun android.app.Activity.nextStarted(): android.content.Intent = idleUntil { shadowOf(this).nextStartedActivity }

/** Measures and lays out this screen's window at the display's size, as the device draws it. */
fun android.app.Activity.layOutForDisplay() = resources.displayMetrics.let { display ->
    window.decorView.run {
        measure(android.view.View.MeasureSpec.makeMeasureSpec(display.widthPixels, android.view.View.MeasureSpec.EXACTLY),
            android.view.View.MeasureSpec.makeMeasureSpec(display.heightPixels, android.view.View.MeasureSpec.EXACTLY))
        layout(0, 0, display.widthPixels, display.heightPixels)
    }
}

/**
 * Forgets a permission request that an earlier test's screen left waiting (Dexter keeps one in a
 * static field and refuses new requests while it waits; its screen never opens under Robolectric
 * unless a test opens it), so the next screen's request is answered.
 */
fun forgetPendingPermissionRequests() =
    com.karumi.dexter.Dexter::class.java.getDeclaredField("instance").run { isAccessible = true; set(null, null) }

/** Runs the main looper, moving its clock on (the tabs post their work with delays). */
fun <T : Any> waitFor(found: () -> T?): T {
    val end = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < end) {
        // Unlike idleUntil, this advances the looper's clock by 100 ms on each pass, so delayed
        // posts come due; a post delayed by 300 ms runs on the third pass.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS)
        found()?.let { return it }
        Thread.sleep(10)
    }
    throw AssertionError("nothing within 10 s")
}

/** The texts of the visible text views in [view], in order. */
fun texts(view: android.view.View): List<String> = when {
    // A view that is not visible hides its whole subtree, so nothing under it is collected.
    view.visibility != android.view.View.VISIBLE -> listOf()
    view is android.widget.TextView -> listOf(view.text.toString())
    // Children are visited depth-first in child order, which keeps the texts in layout order.
    view is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> listOf()
}
