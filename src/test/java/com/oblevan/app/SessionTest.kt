/*
 * Robolectric tests that drive sign-in, startup routing, OTP and credential checks, sign-out and
 * session expiry through Host, against the backend that Host.backend() sets up before each test.
 * Each test judges the outcome by the class of the foreground activity, by preferences read with
 * DataHelper.getDefaults, and by the toasts shown so far, listed in order. The OTP tests read the
 * code that BackendServer issued with lastOtp, keyed by country code plus number. credentials and
 * signIn chain the credentials screen. signOut checks that logging out empties the preferences and
 * the stored return keys, and that the server then answers 401 for the old token.
 */
package com.oblevan.app

import android.content.Intent
import android.view.animation.TranslateAnimation
import com.oblevan.app.activity.AdminMainActivity
import com.oblevan.app.activity.AttendanceActivity
import com.oblevan.app.activity.ForgotPasswordActivity
import com.oblevan.app.activity.LoginWithCredentialsActivity
import com.oblevan.app.activity.LoginWithMobileActivity
import com.oblevan.app.activity.OTPActivity
import com.oblevan.app.activity.ParentMainActivity
import com.oblevan.app.activity.SplashActivity
import com.oblevan.app.activity.StartupActivity
import com.oblevan.app.model.helper.DataHelper
import com.oblevan.app.model.helper.DatabaseHelper
import com.oblevan.backend.BackendServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    /**
     * Computed on each access, so every use asks RuntimeEnvironment for the current application
     * instead of keeping one.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Runs before every test, so Host.backend() has been called before any screen is launched or
     * status() contacts the server.
     */
    @Before
    fun backend() {
        Host.backend()
    }

    /**
     * The sign-out checks expect a removed value to read back as an empty string, not null.
     */
    private fun pref(key: String) = DataHelper.getDefaults(app, key)

    /**
     * Needs the host to be on the credentials screen already. It fills both fields, presses
     * btnLogin and waits 1.0, so the reply and any change of screen land before the caller checks
     * them. It returns the same host, so calls can be chained.
     */
    private fun credentials(host: Host, number: String, password: String): Host {
        host.type("etMobileNumberCredentials", number).type("edtPassword", password)
        return host.click("btnLogin").wait(1.0)
    }

    /**
     * Opens the default start screen, switches to the credentials form through
     * txtLoginWithCredentials, and submits it; for example ("9800000001", "admin123") ends on
     * AdminMainActivity.
     */
    private fun signIn(number: String, password: String) =
        credentials(Host().launch().wait(1.0).click("txtLoginWithCredentials"), number, password)

    /** HTTP status the backend answers for this token. */
    private fun status(token: String) = (URL(System.getProperty("oblevan_base_url") + "user/notification")
        .openConnection() as HttpURLConnection).apply { setRequestProperty("Authorization", token) }.responseCode

    @Test
    fun startWithoutTokenOpensLogin() {
        // No authToken has been saved in this test, so the launch stops at the mobile-number
        // login.
        val host = Host().launch().wait(1.0)
        assertEquals(LoginWithMobileActivity::class.java, host.activity.javaClass)
    }

    @Test
    fun startOpensDashboardBySavedRoleAndKeepsNotificationExtras() {
        assertEquals(LoginWithMobileActivity::class.java, Host().launch(Intent(app, StartupActivity::class.java)).activity.javaClass)
        // With a token saved, the string in isAdmin picks the dashboard: "true" leads to
        // AdminMainActivity.
        DataHelper.setDefaults(app, "authToken", "saved")
        DataHelper.setDefaults(app, "isAdmin", "true")
        assertEquals(AdminMainActivity::class.java, Host().launch().activity.javaClass)
        DataHelper.setDefaults(app, "isAdmin", "false")
        // Both notification extras must be copied into the preferences notification_userId and
        // notification_vehicleid while routing to the dashboard, not dropped.
        val host = Host().launch(Intent(app, SplashActivity::class.java).putExtra("userid", "C202").putExtra("vehicleid", "V105"))
        assertEquals(ParentMainActivity::class.java, host.activity.javaClass)
        assertEquals("C202", pref("notification_userId"))
        assertEquals("V105", pref("notification_vehicleid"))
    }

    @Test
    fun otpSignInOpensParentDashboard() {
        val host = Host().launch().wait(1.0)
        // Launching the login screen has already stored a non-empty phoneNumber preference.
        assertTrue(pref("phoneNumber").isNotEmpty())
        host.type("etMobileNumber", "9876543210").click("btnLogin").wait(1.0)
        assertEquals(OTPActivity::class.java, host.activity.javaClass)
        // The OTP is found by country code plus number: 91 + 9876543210 gives 919876543210, the
        // same key form that BackendServer.lastOtp takes below.
        host.otp("919876543210")
        host.wait(1.0)
        assertEquals(ParentMainActivity::class.java, host.activity.javaClass)
        assertEquals("false", pref("isAdmin"))
    }

    @Test
    fun otpRulesAndResend() {
        val host = Host().launch().wait(1.0)
        // An empty field gives the first toast, "Enter mobile number!".
        host.click("btnLogin")
        host.type("etMobileNumber", "9999999999").click("btnLogin").wait(1.0)
        // host.view throws when lytProgress cannot be found, so this checks that no progress
        // overlay is left after the unregistered number is turned down.
        assertTrue(runCatching { host.view("lytProgress") }.isFailure)
        host.type("etMobileNumber", "9876500003").click("btnLogin").wait(1.0)
        assertTrue(host.view("makePayment").isShown)
        // The three attempts above map one to one, in order, to these three toasts.
        assertEquals(listOf("Enter mobile number!", "This mobile number is not registered with us.",
            "Your subscription is due. Please make the payment to continue."), host.toasts())
        host.type("etMobileNumber", "9800000001").click("btnLogin").wait(1.0)
        val first = BackendServer.lastOtp("919800000001")
        // Types a code that cannot match: if the issued code is "0000", 1111 is entered, otherwise
        // 0000, which differs from every other four-digit code.
        listOf("etFirst", "etSecond", "etThird", "etFourth").forEach { host.type(it, if (first == "0000") "1" else "0") }
        host.wait(1.0)
        assertEquals("Invalid OTP. Please try again.", host.toasts().last())
        // Resend stays disabled right after the failure; the 60.0 wait below is enough to enable
        // it.
        assertFalse(host.view("btnResend").isEnabled)
        host.wait(60.0)
        assertTrue(host.view("btnResend").isEnabled)
        // Resending issues a new code, and otp() reads the latest one; 9800000001 is an admin
        // number, so this ends on the admin dashboard.
        host.click("btnResend").wait(1.0)
        host.otp("919800000001")
        host.wait(1.0)
        assertEquals(AdminMainActivity::class.java, host.activity.javaClass)
    }

    /** After signing in (terms accepted once), the menu's Contact Us shows the signed-in country's support number. */
    private fun contactPhone(host: Host) = host.apply { if (shown("accept")) click("accept") }.wait(1.0).menu().click("txtContactUs").wait(2.0).text("txtPhone")

    @Test
    fun otpSignInWithPickedCountryUsesItsCodeAndContacts() {
        // Qatar is picked before the 8-digit number is typed, so the OTP key becomes 974 +
        // 55012345 = 97455012345.
        val host = Host().launch().wait(1.0).country("Qatar").type("etMobileNumber", "55012345").click("btnLogin").wait(1.0)
        host.otp("97455012345").wait(2.0)
        assertEquals(ParentMainActivity::class.java, host.activity.javaClass)
        // The support number depends on the country picked at sign-in, not on the default country.
        assertEquals("+974 4000 0100", contactPhone(host))
    }

    @Test
    fun credentialsSignInWithPickedCountryUsesItsCodeAndContacts() {
        // The same Qatar number as the OTP test, signed in by password, must lead to the same
        // dashboard and the same contact number.
        val host = credentials(Host().launch().wait(1.0).click("txtLoginWithCredentials").country("Qatar"), "55012345", "parent456").wait(1.0)
        assertEquals(ParentMainActivity::class.java, host.activity.javaClass)
        assertEquals("+974 4000 0100", contactPhone(host))
    }

    @Test
    fun credentialsSignInOpensAdminDashboard() {
        val host = signIn("9800000001", "admin123")
        assertEquals(AdminMainActivity::class.java, host.activity.javaClass)
        assertEquals("true", pref("isAdmin"))
    }

    @Test
    fun credentialsRules() {
        val host = Host().launch().wait(1.0).click("txtLoginWithCredentials")
        assertEquals(LoginWithCredentialsActivity::class.java, host.activity.javaClass)
        // The first submit with empty fields gives the first toast in the list below.
        host.click("btnLogin")
        // The number here has 7 digits, fewer than the minimum of 8; the next call uses a
        // 5-character password against a minimum of 6, then a wrong password, then an account
        // whose subscription is due.
        credentials(host, "9800000", "admin123")
        credentials(host, "9800000001", "admin")
        credentials(host, "9800000001", "admin124")
        credentials(host, "9876500003", "parent345")
        assertTrue(host.view("makePaymentCredentials").isShown)
        assertEquals(listOf("Mobile number or Password could not be empty.", "Mobile number should contain minimum 8 characters",
            "Password should contain minimum 6 characters", "Invalid mobile number or password.",
            "Your subscription is due. Please make the payment to continue."), host.toasts())
        // None of the failures leaves the credentials screen.
        assertEquals(LoginWithCredentialsActivity::class.java, host.activity.javaClass)
    }

    /** Signs out from the shown menu: the server ends the token, preferences and database are cleared, login is back. */
    private fun signOut(host: Host) {
        // The token is read before logging out, because logging out empties it and the 401 check
        // at the end needs the old value.
        val token = pref("authToken")
        DatabaseHelper.initDB(app)
        // Stores 42 under "key", so getting -1 back afterwards proves that sign-out emptied the
        // database and not just the preferences.
        DatabaseHelper.addReturnBackKeyToDb(42L, "key")
        host.menu().click("btnLogout").wait(1.0)
        assertEquals(LoginWithMobileActivity::class.java, host.activity.javaClass)
        assertEquals("", pref("authToken"))
        assertEquals("", pref("isAdmin"))
        assertEquals(-1L, DatabaseHelper.getReturnKey("key"))
        // A 401 for the old token shows that the server ended the session as well as the app.
        assertEquals(401, status(token))
    }

    @Test
    fun signOutFromParentMenuShakesBannerWithoutNetwork() {
        val host = signIn("9876543210", "parent123")
        // Logging out with the network off is refused: the no-network banner is animated and the
        // parent dashboard stays.
        host.wait(1.5).network(false).menu().click("btnLogout")
        assertTrue(host.view("txtNoNetwork").animation is TranslateAnimation)
        assertEquals(ParentMainActivity::class.java, host.activity.javaClass)
        // With the network back on, the same menu completes the full sign-out.
        signOut(host.network(true))
    }

    @Test
    fun signOutFromAdminMenu() {
        signOut(signIn("9800000001", "admin123").wait(1.5))
    }

    @Test
    fun signOutFromAttendanceMenu() {
        // This parent account opens AttendanceActivity, not the dashboard, once the 2.0 wait has
        // passed.
        val host = signIn("9876500002", "parent234").wait(2.0)
        assertEquals(AttendanceActivity::class.java, host.activity.javaClass)
        signOut(host)
    }

    @Test
    fun answer401EndsSession() {
        val host = signIn("9800000001", "admin123").wait(1.5)
        // The 12.0 wait leaves room for the app's next request to receive the 401. The checks that
        // follow expect the toast, the login screen and an emptied authToken.
        host.endSession().wait(12.0)
        assertTrue(host.toasts().contains("Please login again!!"))
        assertEquals(LoginWithMobileActivity::class.java, host.activity.javaClass)
        assertEquals("", pref("authToken"))
    }

    @Test
    fun forgotPasswordChecksNumberAndGoesBack() {
        // Launched directly, with nothing typed, so Submit gives only the empty-number toast.
        val host = Host().launch(Intent(app, ForgotPasswordActivity::class.java)).click("btnSubmit")
        assertEquals(listOf("Mobile number could not be empty."), host.toasts())
        host.click("btnBack")
        // Back finishes the activity; Host records that in its log.
        assertTrue(host.log.contains("finished ForgotPasswordActivity"))
    }
}
