/*
 * Keeps one session cookie for the whole process and sends JSON HTTP requests that carry it. init
 * must run first: it loads the stored cookie from private shared preferences and remembers the
 * application context. Without init, saving updates memory only and nothing is persisted. req adds
 * the cookie and fixed client headers, and sends a JSON body for non-GET calls. It then stores any
 * new session cookie from Set-Cookie through saveCookie and returns the status code with the
 * response text. clearSession wipes both the in-memory and the stored cookie.
 */
package online.lorlero.user

import android.content.Context
import android.os.Build
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object Api {
    private const val PREF_NAME = "lorlero_user_session"
    private const val KEY_COOKIE = "session_cookie"

    /**
     * This is a getter, so the system property api.base is read again on every request and can
     * change between calls.
     */
    val BASE: String get() = System.getProperty("api.base") ?: "https://api.example"

    private var savedCookie: String = ""
    private var appContext: Context? = null

    fun init(context: Context) {
        appContext = context.applicationContext
        val sp = appContext!!.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        savedCookie = sp.getString(KEY_COOKIE, "") ?: ""
    }

    private fun saveCookie(cookie: String) {
        if (cookie.isBlank()) return

        // Only the name=value pair is kept and the attributes after the first semicolon are
        // dropped, e.g. "connect.sid=abc; Path=/; HttpOnly" becomes "connect.sid=abc".
        val clean = cookie.substringBefore(";").trim()
        if (clean.isBlank()) return

        savedCookie = clean

        // Before init, the cookie lives only in memory for this process.
        val ctx = appContext ?: return
        ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_COOKIE, clean)
            .apply()
    }

    fun clearSession() {
        savedCookie = ""
        val ctx = appContext ?: return
        ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_COOKIE)
            .apply()
    }

    fun hasSavedSession(): Boolean = savedCookie.isNotBlank()

    fun sessionCookie(): String = savedCookie

    /**
     * This is a blocking network call, so Android requires it off the main thread. It never
     * throws: any exception becomes -1 paired with an error text holding the exception message.
     */
    fun req(path: String, method: String = "GET", body: JSONObject? = null): Pair<Int, String> {
        var conn: HttpURLConnection? = null

        return try {
            val url = URL("$BASE$path")
            conn = url.openConnection() as HttpURLConnection

            conn.requestMethod = method
            conn.connectTimeout = 15000
            conn.readTimeout = 15000
            conn.instanceFollowRedirects = true

            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            conn.setRequestProperty("X-Client-Platform", "android")
            conn.setRequestProperty("X-Tool-Client", "android-user")
            conn.setRequestProperty("X-Device-Model", "${Build.MANUFACTURER} ${Build.MODEL}")
            conn.setRequestProperty("X-Android-Version", Build.VERSION.RELEASE ?: "")
            conn.setRequestProperty("User-Agent", "LorleRoUser-Android/1.0")

            if (savedCookie.isNotBlank()) {
                conn.setRequestProperty("Cookie", savedCookie)
            }

            // A body passed with GET is not sent.
            if (body != null && method != "GET") {
                conn.doOutput = true
                conn.outputStream.use { os ->
                    val data = body.toString().toByteArray(Charsets.UTF_8)
                    os.write(data)
                    os.flush()
                }
            }

            val code = conn.responseCode
            val headers = conn.headerFields["Set-Cookie"]

            // Prefer the session cookie, otherwise take the first one sent, but only while no cookie
            // is kept, so an unrelated cookie such as a load balancer's never replaces the session.
            if (!headers.isNullOrEmpty()) {
                val sessionCookie = headers.firstOrNull {
                    it.startsWith("connect.sid=", ignoreCase = true)
                } ?: headers.firstOrNull()?.takeIf { savedCookie.isBlank() }

                if (!sessionCookie.isNullOrBlank()) {
                    saveCookie(sessionCookie)
                }
            }

            // Codes 200..399 read the normal stream and other codes read the error stream. The
            // error stream may be null, which yields an empty text.
            val stream = if (code in 200..399) conn.inputStream else conn.errorStream

            val text = stream?.bufferedReader()?.use { it.readText() } ?: ""

            code to text
        } catch (e: Exception) {
            -1 to "Lỗi kết nối: ${e.message}"
        } finally {
            // Runs after success and failure alike, so the connection is released either way.
            conn?.disconnect()
        }
    }
}
