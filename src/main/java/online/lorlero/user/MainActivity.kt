/*
 * Drives the app's home screen: it checks the stored session against the server, switches between
 * a guest panel and a member panel, and runs login, registration and logout. Network calls go
 * through bg, which runs them on a new thread and shows exceptions as a toast. Each result is then
 * applied to the views with runOnUiThread. check is the shared entry point: onCreate, onResume and
 * a successful login or registration all call it. Its response decides whether showUser or
 * showGuest sets the visible panel and the active flag that openTool later reads. The home LED
 * animators are kept in fields so they can be replaced and cancelled, while dialog animators
 * cancel themselves when their views detach.
 */
package online.lorlero.user

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.LinearInterpolator
import android.view.animation.ScaleAnimation
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import org.json.JSONObject

class MainActivity : Activity() {
    /**
     * user shows the member's name, auth is the guest panel holding login and register, and center
     * is the member panel; the code always toggles auth and center together so only one is
     * visible.
     */
    private lateinit var user: TextView
    private lateinit var auth: View
    private lateinit var center: View
    /**
     * Mirrors the status read by the last showUser; openTool refuses to go on while it is false,
     * and showGuest and logoutUser reset it.
     */
    private var active = false
    /**
     * Kept so that a new start cancels and replaces the running sweep instead of stacking a second
     * one, and so onDestroy can cancel it.
     */
    private var loginLedAnimator: ObjectAnimator? = null
    private var registerLedAnimator: ObjectAnimator? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Api.init receives the application context and runs before check issues its first
        // request.
        super.onCreate(savedInstanceState); Api.init(applicationContext); setContentView(R.layout.activity_main)
        window.statusBarColor = Color.rgb(4, 15, 29)
        window.navigationBarColor = Color.rgb(4, 15, 29)
        user = findViewById(R.id.user); auth = findViewById(R.id.auth); center = findViewById(R.id.center)

        findViewById<View>(R.id.login).setOnClickListener { accountDialog(false) }
        findViewById<View>(R.id.register).setOnClickListener { accountDialog(true) }
        findViewById<View>(R.id.openTool).setOnClickListener { openTool() }
        findViewById<View>(R.id.supportCard).setOnClickListener { openAdminTelegram() }
        findViewById<View>(R.id.logout).setOnClickListener { confirmLogout() }

        startEffects()
        startAuthLedEffects()
        check()
    }

    /**
     * The isInitialized guard skips check if view binding has not happened; on a normal launch
     * onResume follows onCreate, so check runs twice, once from each.
     */
    override fun onResume() { super.onResume(); if (this::user.isInitialized) check() }

    private fun startEffects() {
        blink(findViewById(R.id.ledOnline), 650)
        blink(findViewById(R.id.heroLed), 850)
        blink(findViewById(R.id.toolLed), 600)
        blink(findViewById(R.id.footerLed), 1000)
        pulse(findViewById(R.id.robotAvatar), 1700)
        pulse(findViewById(R.id.mainRobot), 1900)
    }

    /**
     * Fades alpha from 1 to 0.18 and back forever; d is one fade, so a full blink cycle takes 2 ×
     * d, e.g. 1300 ms for 650.
     */
    private fun blink(v: View, d: Long) { v.startAnimation(AlphaAnimation(1f, 0.18f).apply { duration = d; repeatMode = Animation.REVERSE; repeatCount = Animation.INFINITE }) }
    /**
     * Scales from 100% to 103.5% around the view's centre while alpha goes from 0.88 to 1, both
     * reversing forever with the same duration so they stay in step; AnimationSet(true) makes them
     * share one interpolator.
     */
    private fun pulse(v: View, d: Long) { val a = ScaleAnimation(1f, 1.035f, 1f, 1.035f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f).apply { duration = d; repeatMode = Animation.REVERSE; repeatCount = Animation.INFINITE }; val f = AlphaAnimation(0.88f, 1f).apply { duration = d; repeatMode = Animation.REVERSE; repeatCount = Animation.INFINITE }; v.startAnimation(AnimationSet(true).apply { addAnimation(a); addAnimation(f) }) }

    private fun startAuthLedEffects() {
        val loginBox = findViewById<View>(R.id.loginFrame)
        val registerBox = findViewById<View>(R.id.registerFrame)
        val loginLed = findViewById<View>(R.id.loginLed)
        val registerLed = findViewById<View>(R.id.registerLed)
        // post defers the start until after layout, when the frames have a width;
        // startHomeLedRunner returns early on width zero. The register LED starts 500 ms later and
        // has a longer period, so the two sweeps fall out of step.
        loginBox.post { startHomeLedRunner(loginBox, loginLed, 1450, 0L, true) }
        registerBox.post { startHomeLedRunner(registerBox, registerLed, 1650, 500L, false) }
    }

    private fun startHomeLedRunner(container: View, led: View, duration: Long, delay: Long, isLogin: Boolean) {
        // With no measured width there is no range to sweep, so nothing starts and the field keeps
        // any earlier animator.
        if (container.width <= 0) return
        // The LED starts one LED width left of the container and ends at its right edge, so it
        // slides fully in and fully out; e.g. an 85 px LED in a 300 px frame travels from -85 to
        // 300.
        val start = -led.width.toFloat()
        val end = container.width.toFloat()
        led.translationX = start
        val anim = ObjectAnimator.ofFloat(led, View.TRANSLATION_X, start, end).apply {
            this.duration = duration
            // startDelay applies only before the first cycle; each RESTART repeat jumps back to
            // start with no delay.
            startDelay = delay
            repeatCount = ObjectAnimator.INFINITE
            repeatMode = ObjectAnimator.RESTART
            interpolator = LinearInterpolator()
        }
        if (isLogin) {
            loginLedAnimator?.cancel()
            loginLedAnimator = anim
        } else {
            registerLedAnimator?.cancel()
            registerLedAnimator = anim
        }
        anim.start()
    }

    /**
     * Converts dp to pixels by display density and truncates; at density 2.75, dp(23) = 63.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    /**
     * Runs action on a new plain thread. Any Exception becomes a toast with its message on the UI
     * thread, and nothing else signals completion, so callers post their own UI updates.
     */
    private fun bg(action: () -> Unit) { Thread { try { action() } catch (e: Exception) { runOnUiThread { Toast.makeText(this, "Lỗi: ${e.message}", Toast.LENGTH_LONG).show() } } }.start() }

    /**
     * Api.req is used as returning a status code in first and a response body in second.
     */
    private fun check() = bg {
        val r = Api.req("/api/me")
        runOnUiThread {
            // A 200 whose body fails to parse as JSON falls back to the guest view. A 401 or 403
            // also clears the stored session, while other codes such as 500 only show the guest
            // view and keep the session for the next check.
            if (r.first == 200) try { showUser(JSONObject(r.second)) } catch (_: Exception) { showGuest() }
            else { if (r.first == 401 || r.first == 403) Api.clearSession(); showGuest() }
        }
    }

    /**
     * Shows the login/register panel and hides the member panel; the session is left as it is.
     */
    private fun showGuest() { active = false; user.text = ""; auth.visibility = View.VISIBLE; center.visibility = View.GONE }

    private fun showUser(o: JSONObject) {
        auth.visibility = View.GONE; center.visibility = View.VISIBLE
        // optString gives an empty string for missing keys, so the name wins, then the phone, and
        // otherwise a fixed label.
        val fullName = o.optString("full_name").trim()
        val phone = o.optString("phone").trim()
        user.text = when { fullName.isNotEmpty() -> fullName; phone.isNotEmpty() -> phone; else -> "THÀNH VIÊN" }
        // Compared ignoring case, so "ACTIVE" also counts; any other or missing status leaves the
        // account inactive.
        active = o.optString("status").equals("active", true)
        val title = findViewById<TextView>(R.id.title)
        val sub = findViewById<TextView>(R.id.sub)
        val openTool = findViewById<View>(R.id.openTool)
        if (active) {
            title.text = "APP TOOL"
            title.setTextColor(Color.WHITE)
            sub.text = "Chạm để mở công cụ"
            sub.setTextColor(Color.rgb(156, 198, 218))
            // The click listener set in the inactive branch is removed here because the same views
            // are reused when check runs again after activation.
            sub.isClickable = false
            sub.setOnClickListener(null)
            openTool.visibility = View.VISIBLE
        } else {
            title.text = "CHỜ KÍCH HOẠT"
            title.setTextColor(Color.WHITE)
            sub.text = "Tài khoản chưa được kích hoạt\nNhấn vào đây để liên hệ Admin"
            sub.setTextColor(Color.rgb(97, 233, 255))
            openTool.visibility = View.GONE
            sub.isClickable = true
            sub.setOnClickListener { openAdminTelegram() }
        }
    }

    /**
     * Builds the dialog's view tree in code for both modes; registerMode only adds the name field,
     * changes the labels and picks the endpoint.
     */
    private fun accountDialog(registerMode: Boolean) {
        val dialog = AlertDialog.Builder(this).setCancelable(true).create()
        // The inner panel's radius is 1 dp smaller than the frame's, and it sits inside the
        // frame's 1 dp padding, which leaves the frame's cyan stroke visible as a border.
        val popup = FrameLayout(this).apply {
            setPadding(dp(1), dp(1), dp(1), dp(1))
            background = GradientDrawable().apply {
                cornerRadius = dp(23).toFloat()
                setColor(Color.rgb(7, 27, 44))
                setStroke(dp(1), Color.rgb(70, 220, 255))
            }
        }
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(24), dp(20), dp(18))
            background = GradientDrawable().apply {
                cornerRadius = dp(22).toFloat()
                setColor(Color.rgb(7, 27, 44))
            }
        }
        popup.addView(content, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        val topLed = View(this).apply {
            background = createLedGradient()
            alpha = 1f
        }
        // Added after content, so the LED strip draws on top of it at the frame's top-left corner.
        popup.addView(topLed, FrameLayout.LayoutParams(dp(100), dp(3)).apply { gravity = Gravity.START or Gravity.TOP; topMargin = 0 })
        content.addView(TextView(this).apply {
            text = if (registerMode) "ĐĂNG KÝ" else "ĐĂNG NHẬP"
            textSize = 23f
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            setTypeface(typeface, Typeface.BOLD)
            letterSpacing = 0.03f
        })
        content.addView(TextView(this).apply {
            text = if (registerMode) "TẠO TÀI KHOẢN THÀNH VIÊN" else "USER ACCESS"
            gravity = Gravity.CENTER
            textSize = 8f
            letterSpacing = 0.15f
            setTextColor(Color.rgb(94, 234, 255))
            setPadding(0, dp(4), 0, dp(20))
        })
        val phone = createInput("Số điện thoại").apply { inputType = InputType.TYPE_CLASS_PHONE }
        content.addView(phone)
        // Always created so the click handler can read it in both modes; in login mode it is never
        // attached and stays empty.
        val fullName = createInput("Họ và tên")
        if (registerMode) content.addView(fullName, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52)).apply { topMargin = dp(10) })
        val password = createInput("Mật khẩu").apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD }
        content.addView(password, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52)).apply { topMargin = dp(10) })

        val actionLayer = FrameLayout(this)
        // The layer is 3 dp taller than the 54 dp button pinned to its bottom, which leaves a 3 dp
        // strip at the top where the LED slides.
        content.addView(actionLayer, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(57)).apply { topMargin = dp(16) })
        val action = Button(this).apply {
            text = if (registerMode) "ĐĂNG KÝ" else "ĐĂNG NHẬP"
            textSize = 13f
            setTextColor(Color.rgb(3, 26, 41))
            setTypeface(typeface, Typeface.BOLD)
            backgroundTintList = ColorStateList.valueOf(Color.rgb(97, 233, 255))
            minHeight = 0
            minWidth = 0
        }
        actionLayer.addView(action, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dp(54)).apply { gravity = Gravity.BOTTOM })
        val actionLed = View(this).apply { background = createLedGradient() }
        actionLayer.addView(actionLed, FrameLayout.LayoutParams(dp(85), dp(3)).apply { gravity = Gravity.START or Gravity.TOP })
        content.addView(TextView(this).apply {
            text = "HỦY"
            gravity = Gravity.CENTER
            textSize = 11f
            setTextColor(Color.rgb(115, 150, 175))
            setPadding(0, dp(15), 0, dp(2))
            setOnClickListener { dialog.dismiss() }
        })

        dialog.setView(popup)
        // After show, the window is made transparent so only the rounded frame is seen. It is
        // sized to 88% of screen width, e.g. 950 px on a 1080 px screen, and the background is
        // dimmed to 0.8.
        dialog.show()
        dialog.window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            setLayout((resources.displayMetrics.widthPixels * 0.88f).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
            setDimAmount(0.8f)
        }
        // Posted so the animators read measured widths; startPopupLed returns early while the
        // width is zero.
        popup.post {
            startPopupLed(popup, topLed, 1700)
            startPopupGlow(popup)
        }
        actionLayer.post { startPopupLed(actionLayer, actionLed, 1200) }
        action.setOnClickListener {
            val phoneText = phone.text.toString().trim()
            val nameText = fullName.text.toString().trim()
            val passwordText = password.text.toString()
            // The phone must be exactly ten digits starting with 0: 0912345678 passes, while
            // 912345678 and +84912345678 fail. The password is not trimmed, so only an all-blank
            // one is rejected.
            if (!phoneText.matches(Regex("^0\\d{9}$"))) {
                Toast.makeText(this, "Số điện thoại phải gồm đúng 10 số và bắt đầu bằng 0", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            if (registerMode && nameText.isBlank()) {
                Toast.makeText(this, "Vui lòng nhập họ và tên", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (passwordText.isBlank()) {
                Toast.makeText(this, "Vui lòng nhập mật khẩu", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The button is disabled while the request runs, so a second tap cannot send a
            // duplicate request.
            action.isEnabled = false
            action.text = if (registerMode) "ĐANG ĐĂNG KÝ..." else "ĐANG ĐĂNG NHẬP..."
            bg {
                val body = JSONObject().apply {
                    put("phone", phoneText)
                    put("password", passwordText)
                    if (registerMode) put("full_name", nameText)
                }
                val endpoint = if (registerMode) "/api/register" else "/api/login"
                val result = Api.req(endpoint, "POST", body)
                runOnUiThread {
                    action.isEnabled = true
                    action.text = if (registerMode) "ĐĂNG KÝ" else "ĐĂNG NHẬP"
                    // Any 2xx closes the dialog and reruns check, which then shows the member or
                    // waiting panel from the server's status. Other codes keep the dialog open
                    // with the entered values.
                    if (result.first in 200..299) {
                        dialog.dismiss()
                        Toast.makeText(this, if (registerMode) "Đăng ký thành công - đang chờ Admin kích hoạt" else "Đăng nhập thành công", Toast.LENGTH_LONG).show()
                        check()
                    } else showApiError(result.second, if (registerMode) "Đăng ký thất bại" else "Sai số điện thoại hoặc mật khẩu")
                }
            }
        }
    }

    /**
     * The gradient goes from transparent through cyan to white and back to transparent, so the
     * moving strip reads as a bright core with soft ends.
     */
    private fun createLedGradient() = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(Color.TRANSPARENT, Color.rgb(55, 205, 255), Color.WHITE, Color.rgb(80, 240, 255), Color.TRANSPARENT)).apply { cornerRadius = dp(20).toFloat() }

    /**
     * Same sweep as startHomeLedRunner, but no field holds the animator; it is tied to the
     * container's detachment instead.
     */
    private fun startPopupLed(container: View, led: View, duration: Long) {
        if (container.width <= 0) return
        val start = -led.width.toFloat()
        val end = container.width.toFloat()
        led.translationX = start
        ObjectAnimator.ofFloat(led, View.TRANSLATION_X, start, end).apply {
            this.duration = duration
            repeatCount = ObjectAnimator.INFINITE
            repeatMode = ObjectAnimator.RESTART
            interpolator = LinearInterpolator()
            start()
            cancelOnDetach(container)
        }
    }

    private fun startPopupGlow(view: View) {
        // Elevation rises from 4 dp to 13 dp and back within each 1800 ms cycle; because the
        // values end where they start, RESTART loops without a jump.
        ValueAnimator.ofFloat(dp(4).toFloat(), dp(13).toFloat(), dp(4).toFloat()).apply {
            duration = 1800
            repeatCount = ObjectAnimator.INFINITE
            repeatMode = ObjectAnimator.RESTART
            addUpdateListener { view.elevation = it.animatedValue as Float }
        }.also { elevation ->
            val growX = ObjectAnimator.ofFloat(view, View.SCALE_X, 1f, 1.004f, 1f)
            val growY = ObjectAnimator.ofFloat(view, View.SCALE_Y, 1f, 1.004f, 1f)
            growX.duration = 1800
            growY.duration = 1800
            growX.repeatCount = ObjectAnimator.INFINITE
            growY.repeatCount = ObjectAnimator.INFINITE
            AnimatorSet().apply {
                playTogether(elevation, growX, growY)
                start()
                cancelOnDetach(view)
            }
        }
    }

    /**
     * Infinite animators run until cancelled, so a dialog's animators stop when its views leave the
     * window, as they do when it is dismissed.
     */
    private fun Animator.cancelOnDetach(view: View) = view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {}
        // The listener removes itself on the first detach, so it cancels the animator once and
        // stops referencing it.
        override fun onViewDetachedFromWindow(v: View) { cancel(); v.removeOnAttachStateChangeListener(this) }
    })

    /**
     * Sets its own 52 dp-high layout params; the phone field uses them as they are, and the other
     * fields are added with matching params plus a top margin.
     */
    private fun createInput(hint: String) = EditText(this).apply {
        this.hint = hint
        textSize = 14f
        isSingleLine = true
        setTextColor(Color.WHITE)
        setHintTextColor(Color.rgb(125, 155, 175))
        setPadding(dp(15), 0, dp(15), 0)
        background = GradientDrawable().apply {
            cornerRadius = dp(11).toFloat()
            setColor(Color.rgb(13, 40, 60))
            setStroke(dp(1), Color.rgb(45, 130, 170))
        }
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52))
    }

    /**
     * For a JSON body, the message is the error key, then message, then fallback. A non-JSON body
     * is shown raw, up to 180 characters, unless it starts with "<" as an HTML page would; in that
     * case fallback is used.
     */
    private fun showApiError(body: String, fallback: String) {
        var msg = fallback
        try {
            val json = JSONObject(body)
            msg = json.optString("error", json.optString("message", fallback))
        } catch (_: Exception) {
            if (body.isNotBlank() && !body.trim().startsWith("<")) msg = body.take(180)
        }
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
    }

    /**
     * Three gates apply in order: the account must be active, then overlay permission must be
     * granted, and only then is BubbleService started and the task sent to the background. Without
     * permission it opens the system settings screen for this package and returns, so the user
     * taps again after coming back.
     */
    private fun openTool() { if (!active) { Toast.makeText(this, "Tài khoản chưa được kích hoạt", Toast.LENGTH_SHORT).show(); return }; if (!Settings.canDrawOverlays(this)) { try { startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))); Toast.makeText(this, "Hãy bật quyền Hiển thị trên ứng dụng khác, sau đó quay lại bấm MỞ APP TOOL.", Toast.LENGTH_LONG).show() } catch (e: Exception) { Toast.makeText(this, "Không mở được cài đặt quyền: ${e.message}", Toast.LENGTH_LONG).show() }; return }; try { startService(Intent(this, BubbleService::class.java)); moveTaskToBack(true) } catch (e: Exception) { Toast.makeText(this, "Không mở được TOOL HACK: ${e.message}", Toast.LENGTH_LONG).show() } }

    /**
     * Tries, in order, the Telegram app by its package, any handler of the tg: link, then a t.me
     * web link, and finally a toast naming the handle. Each step runs only if the previous
     * startActivity threw.
     */
    private fun openAdminTelegram() { val u = "example_admin"; try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain=$u")).apply { setPackage("org.telegram.messenger") }) } catch (_: Exception) { try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain=$u"))) } catch (_: Exception) { try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/$u"))) } catch (_: Exception) { Toast.makeText(this, "Telegram Admin: @$u", Toast.LENGTH_LONG).show() } } } }

    /**
     * The button colours are set in the show listener because the dialog's buttons are looked up
     * only once it is shown.
     */
    private fun confirmLogout() { val d = AlertDialog.Builder(this).setTitle("Đăng xuất").setMessage("Bạn có chắc muốn đăng xuất khỏi tài khoản?").setNegativeButton("HỦY", null).setPositiveButton("ĐĂNG XUẤT") { _, _ -> logoutUser() }.create(); d.setOnShowListener { d.getButton(DialogInterface.BUTTON_POSITIVE)?.setTextColor(Color.rgb(255, 105, 120)); d.getButton(DialogInterface.BUTTON_NEGATIVE)?.setTextColor(Color.rgb(97, 233, 255)) }; d.show() }

    /**
     * The server logout is best-effort: any failure is ignored. The local session is cleared and
     * the guest panel shown either way, with the same view changes as showGuest.
     */
    private fun logoutUser() = bg { try { Api.req("/api/logout", "POST") } catch (_: Exception) {}; Api.clearSession(); runOnUiThread { active = false; user.text = ""; center.visibility = View.GONE; auth.visibility = View.VISIBLE; Toast.makeText(this, "Đã đăng xuất", Toast.LENGTH_SHORT).show() } }

    /**
     * Only the two home LED animators are kept in fields, so only they are cancelled here; dialog
     * animators stop through their detach listeners.
     */
    override fun onDestroy() {
        loginLedAnimator?.cancel()
        registerLedAnimator?.cancel()
        super.onDestroy()
    }
}
