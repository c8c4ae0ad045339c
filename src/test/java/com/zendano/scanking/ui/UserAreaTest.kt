/*
 * Robolectric tests of the user area against a local server whose address is in
 * CheckOrderActivity.urlString and the "scanking.server" system property. Every test uses its own
 * phone number, because accounts made on the server by one test stay there for the others. The
 * tests work the screens through typing and clicks, check the results in views, toasts and the
 * "scankingInfo" preferences, and use account() to post forms straight to the server. That lets
 * them set up accounts without the UI and confirm afterwards what the server holds. Login with an
 * unknown number registers it, which is why the first login in several tests needs no prior setup.
 */
package com.zendano.scanking.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.zendano.scanking.R
import java.net.ServerSocket
import java.net.URL
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** The user area (UserActivity, UserFragment, UpdatePasswordActivity) against the loopback server. */
@RunWith(RobolectricTestRunner::class)
class UserAreaTest : ActivityJobTest() {
    /**
     * The preferences file the user screens read and write: userName, userPassword, userVip and
     * scanTimes.
     */
    private val prefs get() = ApplicationProvider.getApplicationContext<Context>()
        .getSharedPreferences("scankingInfo", Context.MODE_PRIVATE)

    private fun Activity.field(id: Int) = findViewById<TextView>(id)!!
    private fun Activity.type(id: Int, text: String) = field(id).setText(text)
    private fun Activity.shown(id: Int) = findViewById<View>(id)!!.visibility == View.VISIBLE

    /**
     * Each call builds a new UserActivity through setup(), so onResume has already run.
     */
    private fun userScreen() = Robolectric.buildActivity(UserActivity::class.java).setup().get()

    private fun login(user: Activity, phone: String, password: String) {
        user.type(R.id.user_name, phone)
        user.type(R.id.user_password, password)
        user.click(R.id.login_btn)
    }

    /**
     * Arguments alternate key and value. chunked(2) pairs them, so an odd count makes the last
     * chunk a single item and it[1] throws. The call is synchronous and returns the server's reply
     * body as text.
     */
    private fun account(vararg form: String): String {
        val body = FormBody.Builder().apply { form.toList().chunked(2).forEach { add(it[0], it[1]) } }.build()
        val request = Request.Builder().url(CheckOrderActivity.urlString).post(body).build()
        return OkHttpClient().newCall(request).execute().body!!.string()
    }

    @Test
    fun registerLoginSignOutAndWrongPassword() {
        val user = userScreen()
        login(user, "13800000001", "secret")
        // The login answer arrives asynchronously, so the test waits until the name text shows the
        // phone number.
        waitUntil { user.text(R.id.name_text) == "13800000001" }
        assertEquals("普通", user.text(R.id.vip_text))
        assertTrue(user.shown(R.id.usrinfo_vip) && !user.shown(R.id.login_layout))
        assertEquals("secret", prefs.getString("userPassword", null))
        // Sets VIP both in preferences and in the static field, so the sign-out below has VIP
        // state to clear.
        prefs.edit().putInt("userVip", 1).commit() // a VIP, as getUser() leaves one
        CheckOrderActivity.userVip = 1

        user.click(R.id.back_text)
        assertTrue(user.shown(R.id.login_layout) && !user.shown(R.id.usrinfo_layout))
        assertEquals("", prefs.getString("userName", null))
        // One scan past the free allowance. The scan click should send the user to UserActivity,
        // which shows that the VIP state set above did not survive the sign-out.
        prefs.edit().putInt("scanTimes", CheckOrderActivity.freeTimes + 1).commit()
        Robolectric.buildActivity(CropActivity::class.java).setup().get().click(R.id.scan)
        assertEquals(UserActivity::class.java.name, started().component!!.className)
        // The scan click started exactly one activity.
        assertNull(started())

        login(user, "13800000001", "wrong")
        toast("用户名或密码错误")
        assertTrue(user.shown(R.id.login_layout))
        login(user, "13800000001", "secret")
        // Logging in again with the right password after a failure restores the account view and
        // the stored name.
        waitUntil { user.shown(R.id.usrinfo_layout) && prefs.getString("userName", null) == "13800000001" }
    }

    @Test
    fun deleteAccountAfterConfirm() {
        val user = userScreen()
        login(user, "13800000002", "secret")
        waitUntil { user.text(R.id.name_text) == "13800000002" }
        user.click(R.id.logout_text)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        toast("注销成功！")
        assertTrue(user.shown(R.id.login_layout))
        // Registering the same number succeeds again, which shows the server no longer held the
        // deleted account.
        assertEquals("registerSuccess", account("cmd", "registerlogin", "name", "13800000002", "password", "b3RoZXI="))
    }

    @Test
    fun forgottenPasswordBySmsCode() {
        account("cmd", "registerlogin", "name", "13800000003", "password", "c2VjcmV0") // "secret"
        val user = userScreen()
        // A seven-digit number, rejected before any code is requested.
        user.type(R.id.user_name, "1380000")
        user.click(R.id.forget_btn)
        user.click(R.id.yanzhengma_btn)
        assertEquals("手机号错误！", ShadowToast.getTextOfLatestToast())

        user.type(R.id.user_name_get_password, "13800000003")
        user.type(R.id.yanzhengma, "4364") // no code was sent yet
        user.click(R.id.get_password_btn)
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast())
        user.click(R.id.yanzhengma_btn)
        toast("验证码发送成功")
        // The server's /sms endpoint hands the test the code it issued for this phone.
        val code = URL(System.getProperty("scanking.server") + "/sms?phone=13800000003").readText()
        user.type(R.id.yanzhengma, "9999") // codes are made of the digits 0-8
        user.click(R.id.get_password_btn)
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast())
        // The right code entered with another phone number must still fail.
        user.type(R.id.user_name_get_password, "13800000001") // the code is for 13800000003 only
        user.type(R.id.yanzhengma, code)
        user.click(R.id.get_password_btn)
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast())
        user.type(R.id.user_name_get_password, "13800000003")

        user.type(R.id.yanzhengma, code)
        user.click(R.id.get_password_btn)
        waitUntil { user.shown(R.id.get_password_layout3) }
        // A matching phone and code reveal the stored password on the third step of the recovery
        // layout.
        assertEquals("密码：secret", user.text(R.id.getpassword_text))
    }

    @Test
    fun leavingWhileTheServerAnswersEndsQuietly() {
        // Stored credentials make onResume ask the server for the user as soon as the screen
        // starts.
        prefs.edit().putString("userName", "13800000006").putString("userPassword", "secret").commit()
        val crashes = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> synchronized(crashes) { crashes += e } }
        // Port 0 takes any free port. This server accepts the connection but never answers, and
        // the 10-second soTimeout bounds accept() so the test cannot hang when no request arrives.
        val silent = ServerSocket(0).apply { soTimeout = 10_000 }
        val url = CheckOrderActivity.urlString
        CheckOrderActivity.urlString = "http://127.0.0.1:${silent.localPort}/user"
        try {
            val screen = Robolectric.buildActivity(UserActivity::class.java).setup() // onResume asks getUser
            // Blocks until UserActivity's request connects, so the screen is destroyed while the
            // request is still pending.
            val asked = silent.accept()
            screen.pause().stop().destroy()
            asked.close()
            silent.close() // the request fails after the screen is gone
            // Gives the failed request's callback time to run against the destroyed screen. Any
            // exception it throws is collected under the lock, because it arrives from another
            // thread.
            Thread.sleep(2000)
        } finally {
            // The URL is static, so it is restored for the tests that follow.
            CheckOrderActivity.urlString = url
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        assertEquals(listOf<Throwable>(), synchronized(crashes) { crashes.toList() })
    }

    @Test
    fun changePassword() {
        account("cmd", "registerlogin", "name", "13800000004", "password", "c2VjcmV0") // "secret"
        prefs.edit().putString("userName", "13800000004").putString("userPassword", "secret").commit()
        val screen = Robolectric.buildActivity(UpdatePasswordActivity::class.java).setup().get()
        // Each field is blanked in turn with the others filled, and the matching empty-field toast
        // must appear. The field is then refilled with its earlier value.
        for ((id, toast) in listOf(R.id.user_name to "手机号不能为空", R.id.user_password_old to "原密码不能为空",
            R.id.user_password_new to "新密码不能为空")) {
            val field = screen.field(id)
            val before = field.text.toString()
            field.text = ""
            screen.click(R.id.update_btn)
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
            field.text = before
        }
        // A new password equal to the stored one is refused before anything is sent.
        screen.type(R.id.user_password_new, "secret")
        screen.click(R.id.update_btn)
        assertEquals("原密码和新密码相同", ShadowToast.getTextOfLatestToast())

        screen.type(R.id.user_password_new, "newer")
        screen.click(R.id.update_btn)
        toast("更新成功！")
        assertEquals("newer", prefs.getString("userPassword", null))
        // The server accepts a login with the new password, so the change reached the server as
        // well as the preferences.
        assertEquals("loginSuccess", account("cmd", "registerlogin", "name", "13800000004", "password", "bmV3ZXI="))
    }

    @Test
    fun vipScreenEndsUnpaidAndPrivacyPageOpens() {
        val user = userScreen()
        user.click(R.id.yinsi_text)
        // The privacy link starts AboutMeActivity, and its back control finishes it.
        val about = shadowOf(user).nextStartedActivity
        assertEquals(AboutMeActivity::class.java.name, about.component!!.className)
        val page = Robolectric.buildActivity(AboutMeActivity::class.java, about).setup().get()
        page.click(R.id.back)
        assertTrue(page.isFinishing)

        login(user, "13800000005", "secret")
        waitUntil { user.shown(R.id.usrinfo_layout) }
        user.click(R.id.vip_btn)
        val intent: Intent = shadowOf(user).nextStartedActivity
        assertEquals(CheckOrderActivity::class.java.name, intent.component!!.className)
        // The VIP button passes the order as JSON in the trade_json extra.
        assertEquals("{\"vip\":1}", intent.getStringExtra("trade_json"))
        val order = Robolectric.buildActivity(CheckOrderActivity::class.java, intent).setup().get()
        order.click(R.id.to_pay_button)
        waitUntil { order.text(R.id.pay_result_text) == "未支付，仍为普通用户" }
        // Unpaid, the result text reports an ordinary user and the static VIP flag stays 0.
        assertEquals(0, CheckOrderActivity.userVip)
    }
}
