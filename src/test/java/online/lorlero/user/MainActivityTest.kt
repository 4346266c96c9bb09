/*
 * Runs the app end to end under Robolectric against a local Node HTTP server that is started once
 * for the whole class and whose address each test passes to the app through the api.base system
 * property. Every test launches whichever activity the manifest marks as the launcher, then taps
 * views and checks the screen, toasts, started intents and the saved session. Helpers create
 * accounts directly through Api, fill the latest dialog's fields in view-tree order, and pump the
 * main looper while background requests finish. Some tests point api.base at throwaway local
 * sockets and then set it back, because later requests read the property again.
 */
package online.lorlero.user

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.time.Duration
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * Starts the app from its launcher entry, as Android does, against the API stand-in in stubs/.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    companion object {
        /**
         * Shared by every test in the class and ended only in stopStub.
         */
        private lateinit var server: Process
        private lateinit var base: String

        @JvmStatic @BeforeClass fun startStub() {
            // PORT 0 lets the OS choose a free port, and stderr is merged into stdout, so any
            // early error text would be read as the address below.
            server = ProcessBuilder("node", "stubs/server.js").redirectErrorStream(true).apply { environment()["PORT"] = "0" }.start()
            // The first line the process prints is taken as the API base URL; readLine blocks
            // until that line arrives.
            base = server.inputStream.bufferedReader().readLine()
        }

        @JvmStatic @AfterClass fun stopStub() { server.destroy() }
    }

    /**
     * Both getters read again on each access, so toast always gives the newest toast text, or null
     * if none has been shown.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val toast get() = ShadowToast.getTextOfLatestToast()

    /**
     * With the Choreographer paused, animation frames run only while a test idles the main looper,
     * which keeps the motion checks repeatable.
     */
    @Before fun pointAtStub() { System.setProperty("api.base", base); ShadowChoreographer.setPaused(true) }

    /** Lets the checks that a test's screens started end within it, so that a late 401 clears no later test's session. */
    @After fun finishRequests() = Thread.getAllStackTraces().keys.filter { it != Thread.currentThread() && it.name.matches(Regex("Thread-\\d+")) }.forEach { it.join(20_000) }

    /**
     * Microseconds mod 100,000,000, zero-padded to eight digits after "09", so 1234567 gives
     * "0901234567": ten digits starting with 0, the shape the register dialog accepts.
     */
    private fun newPhone() = "09%08d".format(System.nanoTime() / 1000 % 100_000_000)

    /** Registers an account through the app's Api; the admin activates it when asked. */
    private fun account(active: Boolean = false, keepSession: Boolean = false): String {
        val phone = newPhone()
        Api.init(app)
        Api.req("/api/register", "POST", JSONObject().put("phone", phone).put("password", "secret").put("full_name", "Khách $phone"))
        // Activation is sent while the registration's session is still held.
        if (active) Api.req("/api/admin/activate", "POST", JSONObject().put("phone", phone))
        // Without keepSession the app starts as a guest; with it, the launched screen finds the
        // new account's saved session.
        if (!keepSession) Api.clearSession()
        return phone
    }

    private fun launch(): ActivityController<Activity> {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // single() fails the test unless the manifest has exactly one launcher activity.
        val name = app.packageManager.queryIntentActivities(intent, 0).single().activityInfo.name
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent.setClassName(app, name)).setup()
    }

    /** Lets the app's background requests finish and their results reach the screen. */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // Each round sleeps 20 ms so worker threads can progress, then runs 50 ms of main-looper
        // time so posted results reach views; after 10 s it returns quietly and leaves the verdict
        // to the caller's asserts.
        while (!done() && System.currentTimeMillis() < end) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
    }

    private fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Depth-first with each parent before its children, so EditTexts come out in layout order.
     */
    private fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /** Types the values into the open account dialog's fields, in order, and taps its button. */
    private fun submit(action: String, vararg values: String) {
        val all = views(ShadowDialog.getLatestDialog().window!!.decorView)
        // zip stops at the shorter list, so extra fields are left untouched.
        all.filterIsInstance<EditText>().zip(values).forEach { (field, value) -> field.setText(value) }
        // Fails if no button, or more than one, carries that label.
        all.filterIsInstance<Button>().single { it.text == action }.performClick()
    }

    @Test fun launcherShowsHomeAsGuestAndClearsRejectedSession() {
        // Plants a cookie the server does not know, so the app's start-up check is refused and
        // should wipe it.
        app.getSharedPreferences("lorlero_user_session", 0).edit().putString("session_cookie", "connect.sid=gone").commit()
        val a = launch().get()
        waitFor { !Api.hasSavedSession() }
        assertFalse(Api.hasSavedSession())
        assertTrue(a.shown(R.id.auth))
        assertFalse(a.shown(R.id.center))
        // A non-null animation shows the guest home screen started the robot's motion.
        assertNotNull(a.findViewById<View>(R.id.mainRobot).animation)
    }

    @Test fun registerShowsWaitingAccountAndServerRefusal() {
        val taken = account()
        val a = launch().get()
        a.findViewById<View>(R.id.register).performClick()
        submit("ĐĂNG KÝ", taken, "Lan", "secret")
        waitFor { toast != null }
        assertEquals("Số điện thoại đã được đăng ký", toast)

        // Still uses the latest dialog, so a refusal must leave the register dialog usable.
        submit("ĐĂNG KÝ", newPhone(), "Lan", "secret")
        waitFor { a.shown(R.id.center) }
        assertEquals("Đăng ký thành công - đang chờ Admin kích hoạt", toast)
        assertEquals("Lan", a.text(R.id.user))
        assertEquals("CHỜ KÍCH HOẠT", a.text(R.id.title))
        assertFalse(a.shown(R.id.openTool))
        a.findViewById<View>(R.id.sub).performClick()
        // From a waiting account, the sub view opens the admin's chat link.
        assertEquals("tg://resolve?domain=example_admin", shadowOf(a).nextStartedActivity.dataString)
    }

    @Test fun dialogMistakesGiveTheirToastAndSendNothing() {
        val a = launch().get()
        a.findViewById<View>(R.id.register).performClick()
        val phone = newPhone()
        submit("ĐĂNG KÝ", "912345678", "Lan", "secret")
        // Asserted without waiting, so these checks run on the main thread before any request.
        assertEquals("Số điện thoại phải gồm đúng 10 số và bắt đầu bằng 0", toast)
        submit("ĐĂNG KÝ", phone, " ", "secret")
        assertEquals("Vui lòng nhập họ và tên", toast)
        submit("ĐĂNG KÝ", phone, "Lan", " ")
        assertEquals("Vui lòng nhập mật khẩu", toast)
        // Both phones still register with 201 afterwards, which shows none of the invalid submits
        // reached the server; the nine-digit number is refused only by the app.
        for (sent in listOf("912345678", phone)) {
            assertEquals(201, Api.req("/api/register", "POST", JSONObject().put("phone", sent).put("password", "x")).first)
        }

        // The dialog's running LEDs and glow move while it is open and stop once it is closed.
        val all = views(ShadowDialog.getLatestDialog().window!!.decorView)
        // Runs 300 ms of looper time, then samples translationX, elevation and scaleX of every
        // dialog view; two differing samples mean something is still animating.
        fun motion(): List<Float> { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); return all.flatMap { listOf(it.translationX, it.elevation, it.scaleX) } }
        assertNotEquals(motion(), motion())
        // Matched as a TextView because the cancel control is found by its label, not by being a
        // Button.
        all.filterIsInstance<TextView>().single { it.text == "HỦY" }.performClick()
        assertEquals(motion(), motion())
    }

    @Test fun loginKeepsSessionAcrossRestartAndWrongPasswordShowsServerError() {
        val phone = account()
        val a = launch().get()
        a.findViewById<View>(R.id.login).performClick()
        submit("ĐĂNG NHẬP", phone, "wrong")
        waitFor { toast != null }
        assertEquals("Sai số điện thoại hoặc mật khẩu", toast)

        submit("ĐĂNG NHẬP", phone, "secret")
        waitFor { a.shown(R.id.center) }
        assertEquals("Khách $phone", a.text(R.id.user))
        // A balancer's own cookie on a later answer leaves the session as it is.
        ServerSocket(0).use { balancer ->
            System.setProperty("api.base", "http://127.0.0.1:${balancer.localPort}")
            // Reads request headers up to the blank line, then answers 204 with only its own
            // cookie.
            thread { balancer.accept().use { s -> s.getInputStream().bufferedReader().lineSequence().takeWhile { it.isNotEmpty() }.count(); s.getOutputStream().write("HTTP/1.1 204 No Content\r\nSet-Cookie: lb=2; Path=/\r\n\r\n".toByteArray()) } }
            Api.req("/api/me")
        }
        // Must be restored before relaunching; the relaunch reaches the centre screen as the same
        // user only if the saved session cookie survived.
        System.setProperty("api.base", base)
        val again = launch().get()
        waitFor { again.shown(R.id.center) }
        assertEquals("Khách $phone", again.text(R.id.user))
    }

    @Test fun activationWhileAwayUnlocksToolOnResume() {
        val phone = account(keepSession = true)
        val controller = launch()
        val a = controller.get()
        waitFor { a.shown(R.id.center) }
        // Lets the start's second check (onCreate, then onResume) come back before the admin acts.
        finishRequests()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        assertEquals("CHỜ KÍCH HOẠT", a.text(R.id.title))
        Api.req("/api/admin/activate", "POST", JSONObject().put("phone", phone))
        // Pausing and resuming makes the activity check the account again, and this time it sees
        // the activation.
        controller.pause().resume()
        waitFor { a.shown(R.id.openTool) }
        assertEquals("APP TOOL", a.text(R.id.title))
    }

    @Test fun toolButtonAsksForOverlayPermissionThenStartsBubble() {
        account(active = true, keepSession = true)
        val a = launch().get()
        waitFor { a.shown(R.id.center) }
        // With overlay permission denied, the tap must send the user to the settings screen for
        // this package and start no service.
        ShadowSettings.setCanDrawOverlays(false)
        a.findViewById<View>(R.id.openTool).performClick()
        val settings = shadowOf(a).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.action)
        assertEquals("package:online.lorlero.user", settings.dataString)
        assertNull(shadowOf(app).nextStartedService)

        ShadowSettings.setCanDrawOverlays(true)
        a.findViewById<View>(R.id.openTool).performClick()
        val started = shadowOf(app).nextStartedService
        assertEquals(BubbleService::class.java.name, started.component!!.className)
        // create() runs onCreate, which adds the bubble ImageView to the window manager inspected
        // below.
        val service = Robolectric.buildService(BubbleService::class.java, started).create()
        val windows = Shadow.extract<ShadowWindowManagerImpl>(service.get().getSystemService(WindowManager::class.java))
        windows.views.filterIsInstance<ImageView>().single().performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // onDestroy removes the bubble, so no ImageView window is left.
        service.destroy()
        assertTrue(windows.views.filterIsInstance<ImageView>().isEmpty())
    }

    @Test fun supportCardOpensTelegramElseShowsHandle() {
        val a = launch().get()
        a.findViewById<View>(R.id.supportCard).performClick()
        val telegram = shadowOf(a).nextStartedActivity
        assertEquals("tg://resolve?domain=example_admin", telegram.dataString)
        // The first tap targets the chat app's own package explicitly.
        assertEquals("org.telegram.messenger", telegram.`package`)

        // Now startActivity throws when nothing resolves the intent, so the second tap must fall
        // back to a toast showing the handle.
        shadowOf(app).checkActivities(true)
        a.findViewById<View>(R.id.supportCard).performClick()
        assertEquals("Telegram Admin: @example_admin", toast)
    }

    @Test fun logoutAfterConfirmationShowsGuestAndForgetsSession() {
        account(keepSession = true)
        val a = launch().get()
        waitFor { a.shown(R.id.center) }
        a.findViewById<View>(R.id.logout).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { a.shown(R.id.auth) }
        assertFalse(a.shown(R.id.center))
        assertEquals("Đã đăng xuất", toast)
        // The session cookie key must be gone from the app's preferences, not just ignored.
        assertNull(app.getSharedPreferences("lorlero_user_session", 0).getString("session_cookie", null))
    }

    @Test fun unreachableServerAndNonJsonErrorBodies() {
        // The socket is bound only to get a free port and is closed at once, so nothing listens
        // there and the request fails to connect.
        System.setProperty("api.base", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}")
        val failed = Api.req("/api/me")
        // A failed connection is reported as status -1 with a message instead of an exception.
        assertEquals(-1, failed.first)
        assertTrue(failed.second.startsWith("Lỗi kết nối: "))

        // The handler reads body on every request, so reassigning it changes the next response.
        var body = "x".repeat(300)
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex -> val b = body.toByteArray(); ex.sendResponseHeaders(500, b.size.toLong()); ex.responseBody.use { it.write(b) } }
            start()
        }
        try {
            System.setProperty("api.base", "http://127.0.0.1:${http.address.port}")
            val a = launch().get()
            a.findViewById<View>(R.id.login).performClick()
            submit("ĐĂNG NHẬP", newPhone(), "secret")
            waitFor { toast != null }
            // A 300-character error body is cut to its first 180 characters in the toast.
            assertEquals("x".repeat(180), toast)
            body = "<html>Bad gateway</html>"
            submit("ĐĂNG NHẬP", newPhone(), "secret")
            // Waits for the toast to change from the truncated text, because toast is already
            // non-null from the previous submit.
            waitFor { toast != "x".repeat(180) }
            // An HTML body that is not JSON yields the app's own login error message instead of
            // the raw text.
            assertEquals("Sai số điện thoại hoặc mật khẩu", toast)
        } finally { http.stop(0) }
    }
}
