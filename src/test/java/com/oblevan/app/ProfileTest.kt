/*
 * Robolectric tests of the profile screens against a backend set up before each test, using the
 * activity shadow from the config. Each test signs in on the login screen with a mobile number and
 * password and opens the profile from the menu. It then drives edits confirmed by OTP, photo
 * uploads through the crop screen, guardian removal and addition, passcode generation and password
 * change. Helpers read the texts a RecyclerView shows, write a small PNG to pick, read the newest
 * cropped file from the cache, and call the backend directly over HTTP to compare what it serves
 * or how it answers a sign-in. State shared between screens sits in DataHelper's static fields and
 * stored defaults, which the tests read after the screens act.
 */
package com.oblevan.app

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.oblevan.app.activity.ChangeImageActivity
import com.oblevan.app.activity.ChangePasswordActivity
import com.oblevan.app.activity.GuardiansActivity
import com.oblevan.app.activity.LoginWithCredentialsActivity
import com.oblevan.app.activity.ParentMainActivity
import com.oblevan.app.activity.ProfileActivity
import com.oblevan.app.model.adapter.EditProfileChildListAdapter
import com.oblevan.app.model.helper.DataHelper
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PhoneActivity::class])
class ProfileTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun backend() {
        // This runs before each test and ahead of any sign-in, so both the screens and the direct
        // HTTP helpers below have a backend to reach.
        Host.backend()
    }

    /**
     * The defaults are the parent account most tests use; other tests pass the admin or a second
     * parent's credentials.
     */
    private fun signIn(number: String = "9876543210", password: String = "parent123") =
        Host().launch().wait(2.0).click("txtLoginWithCredentials").type("etMobileNumberCredentials", number)
            .type("edtPassword", password).click("btnLogin").wait(5.0)

    private fun profile(number: String = "9876543210", password: String = "parent123") =
        signIn(number, password).menu().click("txtMyProfile").wait(3.0)


    /** The texts of [id] in each row the list [list] shows. */
    private fun Host.rows(list: String, id: String = "txtName") = (view(list) as RecyclerView).let { rv ->
        (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(activity.resources.getIdentifier(id, "id", activity.packageName)).text.toString() }
    }

    /**
     * This writes a 40 by 30 solid blue PNG to a new temp file, so the image picker gets a real,
     * decodable file.
     */
    private fun image() = File.createTempFile("photo", ".png").apply {
        outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** What the backend now serves at [path] to this user. */
    private fun served(path: String) = (URL(System.getProperty("oblevan_base_url") + path).openConnection() as HttpURLConnection).run {
        // The stored auth token is sent so the backend answers for the signed-in user.
        setRequestProperty("Authorization", DataHelper.getDefaults(app, "authToken"))
        // Reads the whole body as bytes; for an error status, inputStream throws and the test
        // fails.
        inputStream.readBytes()
    }

    /** The backend's answer to a sign-in with credentials (a second main screen in one test never settles: its endless animations). */
    private fun login(password: String) = (URL(System.getProperty("oblevan_base_url") + "login/phone").openConnection() as HttpURLConnection).run {
        requestMethod = "POST"
        doOutput = true
        setRequestProperty("Content-Type", "application/json")
        // The number is sent with its country prefix, the same form the profile shows.
        outputStream.use { it.write("""{"mobileNumber":"919876543210","password":"$password"}""".toByteArray()) }
        // For status codes of 400 and above, HttpURLConnection throws from inputStream, so the
        // error stream is read instead; either body is parsed as JSON for its status field.
        JSONObject((if (responseCode < 400) inputStream else errorStream).bufferedReader().readText()).getString("status")
    }

    /**
     * Returns the newest file whose name starts with cropped, judged by modification time; the !!
     * operators fail the test if the cache cannot be listed or holds no such file.
     */
    private fun lastCrop() = app.cacheDir.listFiles { f -> f.name.startsWith("cropped") }!!.maxByOrNull { it.lastModified() }!!.readBytes()

    @Test
    fun parentProfileShowsDetailsChildrenGuardiansAndPasscode() {
        val host = profile()
        assertEquals(ProfileActivity::class.java, host.activity.javaClass)
        assertEquals(listOf("Priya Sharma", "919876543210", "12 Residency Road, Bengaluru"), listOf("txtName", "txtMobileNumber", "txtAddress").map { host.text(it) })
        assertEquals(2, (host.view("rvChildList") as RecyclerView).adapter!!.itemCount)
        // Only the first row is checked, through two text views in that row.
        assertEquals(listOf("Aarav Sharma", "[ 5 A ]"), listOf(host.rows("rvChildList")[0], host.rows("rvChildList", "txtGrade")[0]))
        assertEquals(listOf("Ramesh Sharma", "Sunita Devi"), host.rows("rvGuardianList"))
        // The passcode value is not fixed, so only its six-digit form is checked.
        assertTrue(host.text("txtPasscode").matches(Regex("\\d{6}")))
        assertFalse(host.shown("lytSchoolName"))
        host.click("btnBackProfile")
        assertEquals(ParentMainActivity::class.java, host.activity.javaClass)

        host.menu().click("txtMyProfile").wait(1.0)
        // With the active network cleared, tapping edit must keep the profile screen and show the
        // offline message, with an animation set on the message view.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        host.view("btnEditProfile").performClick() // not through Host.click: its idling would run the shake's frames forever
        // This lets work queued by the direct click run before the checks.
        host.settle()
        assertEquals(ProfileActivity::class.java, host.activity.javaClass)
        assertEquals("No internet connection!!", host.text("txtNoNetworkMsgProfile"))
        assertNotNull(host.view("txtNoNetworkProfile").animation)
    }

    @Test
    fun adminProfileShowsSchoolAndVehicleCountOnly() {
        val host = profile("9800000001", "admin123")
        assertEquals(listOf("Green Valley Public School", "5"), listOf("txtSchoolName", "txtTotalVehicles").map { host.text(it) })
        // The view id is passed as the assertion message, so a failure names the view that was
        // shown.
        listOf("lytChild", "rvChildList", "btnEditProfile", "passcode", "lytGuardian", "addGuardian").forEach { assertFalse(it, host.shown(it)) }
    }

    @Test
    fun profileFromTheAttendanceScreenKeepsTheGuardiansHidden() {
        val host = profile("9876500002", "parent234")
        assertEquals(listOf("Rahul Menon", "Kabir Menon"), listOf(host.text("txtName"), host.rows("rvChildList")[0]))
        listOf("passcode", "lytGuardian", "addGuardian").forEach { assertFalse(it, host.shown(it)) }
    }

    @Test
    fun editedChildNameAndClassShowAfterTheOtpAndCancelKeepsThem() {
        val host = profile()
        // edit goes through the whole save path: it types the first child's name and class, saves,
        // passes the OTP for the prefixed number, then checks the profile list.
        fun edit(name: String, cls: String) {
            host.click("btnEditProfile").wait(1.0).type("txtChildName", name).type("txtChildClass", cls).click("btnSaveProfile").wait(2.0).otp("919876543210").wait(3.0)
            assertEquals(ProfileActivity::class.java, host.activity.javaClass)
            assertEquals(listOf(name, "[ $cls ]"), listOf(host.rows("rvChildList")[0], host.rows("rvChildList", "txtGrade")[0]))
        }
        edit("Aarav K", "6 A")
        // Typing a name and leaving with the back button must change neither the list nor the
        // shared DataHelper entry.
        host.click("btnEditProfile").wait(1.0).type("txtChildName", "Someone").click("btnBackEditProfile")
        assertEquals(listOf("Aarav K", "Aarav K"), listOf(host.rows("rvChildList")[0], DataHelper.arrUserMeta!![0].userProfile.name))
        // This puts the first child's original name and class back on the backend.
        edit("Aarav Sharma", "5 A")
    }

    @Test
    fun editKeepsUneditedRowsAndCancelRestoresTheProfileCopy() {
        val host = profile().click("btnEditProfile").wait(1.0)
        val rows = DataHelper.arrUserMeta!!
        val first = rows[0]
        (host.view("txtChildClass", 1) as EditText).setText("3 C")
        val data = ((host.view("rvEditChildList") as RecyclerView).adapter as EditProfileChildListAdapter).getData()
        // The adapter's data holds the edit in the second row, while the untouched first row keeps
        // its values.
        assertEquals(listOf("Aarav Sharma" to "5 A", "Diya Sharma" to "3 C"), data.map { it.userProfile.name to it.userProfile.classStd })

        // This overwrites the shared list's first entry; cancelling must put back the profile's
        // own copy, so the very same object as before returns.
        rows[0] = rows[1]
        host.click("btnBackEditProfile")
        assertEquals(ProfileActivity::class.java, host.activity.javaClass)
        assertSame(first, DataHelper.arrUserMeta!![0])
    }

    @Test
    fun childAndGuardianPhotosUploadThroughTheCropper() {
        val host = profile().click("btnEditProfile").wait(1.0).click("editImage").wait(1.0)
        assertEquals(ChangeImageActivity::class.java, host.activity.javaClass)
        host.click("btnUpload")
        // An upload with no image picked stops at a toast.
        assertEquals("Select an image.", host.toasts().last())
        host.click("changeAvatar").pick(image()).wait(1.0)
        app.cacheDir.listFiles { f -> f.name.startsWith("cropped") }!!.forEach { it.delete() } // the phone cleared the app's cache
        host.click("btnUpload").wait(1.0)
        // With the cropped file gone, the upload stops at a toast and the progress layout is not
        // left showing.
        assertEquals("Select a valid file", host.toasts().last())
        assertFalse(host.shown("lytProgressImage"))
        host.click("changeAvatar").pick(image()).wait(1.0)
        host.click("btnUpload").wait(3.0)
        assertEquals(ProfileActivity::class.java, host.activity.javaClass)
        assertEquals("Image Upload completed.", host.toasts().last())
        // The bytes the backend now serves for the child's photo equal the newest cropped file
        // byte for byte.
        assertArrayEquals(lastCrop(), served("photo/C201"))

        // The guardian row's edit control opens the upload screen with the guardian's name filled
        // in.
        host.click("edit").wait(1.0)
        assertEquals("Ramesh Sharma", host.text("guardianNameEdit"))
        host.click("changeAvatar").pick(image()).wait(1.0).click("btnUpload").wait(3.0)
        assertEquals("Image Upload completed.", host.toasts().last())
        assertArrayEquals(lastCrop(), served("guardian/photo/G1"))
        // The guardian list is unchanged by the photo upload.
        assertEquals(listOf("Ramesh Sharma", "Sunita Devi"), host.rows("rvGuardianList"))
    }

    @Test
    fun guardianRemovedOnTheProfileWhichShowsAgainThenAddedFromIt() {
        val host = profile()
        val shown = host.activity
        // Deletes the second guardian row and confirms the dialog with its positive button.
        host.click("delete", 1).click("android:button1").wait(3.0)
        assertEquals("Guardian Removed.", host.toasts().last())
        assertNotSame(shown, host.activity) // recreated, as on a phone
        // Children and the remaining guardian are checked together as one list.
        assertEquals(listOf("Aarav Sharma", "Diya Sharma", "Ramesh Sharma"), host.rows("rvChildList") + host.rows("rvGuardianList"))
        assertTrue(host.text("txtPasscode").matches(Regex("\\d{6}")))

        // The guardian is added back with a name and a photo, so the backend again holds both
        // guardians.
        host.click("addGuardian").wait(1.0).type("guardianNameEdit", "Sunita Devi").click("changeAvatar").pick(image()).wait(1.0)
            .click("btnUpload").wait(3.0)
        assertEquals(listOf("Ramesh Sharma", "Sunita Devi"), host.rows("rvGuardianList"))
        // Going back from the profile leads to the main screen.
        assertEquals(ParentMainActivity::class.java, host.back().activity.javaClass)
    }

    @Test
    fun guardiansScreenRemovesOneAndAddsOneWithAName() {
        val host = signIn()
        // The guardians screen is opened directly by its intent instead of from the profile.
        host.launch(Intent(app, GuardiansActivity::class.java)).wait(3.0)
        assertEquals(listOf("Ramesh Sharma", "Sunita Devi"), host.rows("rvGuardianList"))
        host.click("delete", 1).click("android:button1").wait(3.0)
        assertEquals("Guardian Removed.", host.toasts().last())
        assertEquals(listOf("Ramesh Sharma"), host.rows("rvGuardianList"))

        host.click("addGuardian").wait(1.0).type("guardianNameEdit", "Sunita Devi").click("changeAvatar").pick(image()).wait(1.0)
            .click("btnUpload").wait(3.0)
        // After the addition, the flow ends on the profile screen, not on the guardians screen
        // where it began.
        assertEquals(ProfileActivity::class.java, host.activity.javaClass)
        assertEquals(listOf("Ramesh Sharma", "Sunita Devi"), host.rows("rvGuardianList"))
    }

    @Test
    fun guardianAnswerBranches() {
        val host = profile()
        val profile = host.activity as ProfileActivity
        val rv = host.view("rvGuardianList") as RecyclerView
        val shown = rv.adapter
        // A failure status and a plain non-JSON timeout text are each fed straight to the response
        // handler.
        for (answer in listOf("""{"status":"fail","message":"No guardians"}""", "Request Timeout")) {
            // The progress layout is made visible first, so the test can see the handler hide it.
            profile.findViewById<View>(R.id.lytProgressGuardians).visibility = View.VISIBLE
            profile.guardiansResponse(answer, "getGuardian")
            assertEquals(View.GONE, profile.findViewById<View>(R.id.lytProgressGuardians).visibility)
            // Neither answer replaces the adapter, so the rows already shown stay.
            assertSame(shown, rv.adapter)
        }
        // A success answer replaces the list; the wait lets the new rows lay out before they are
        // read.
        profile.guardiansResponse("""{"status":"success","data":[{"id":"G9","name":"Asha Rao"}]}""", "getGuardian")
        host.wait(0.5)
        assertEquals(listOf("Asha Rao"), host.rows("rvGuardianList"))
    }

    @Test
    fun generatePasscodeShowsTheNewOne() {
        val host = profile()
        val old = host.text("txtPasscode")
        host.click("generatePasscode").wait(2.0)
        assertTrue(host.text("txtPasscode").matches(Regex("\\d{6}")))
        // The new passcode must differ from the one shown before.
        assertNotEquals(old, host.text("txtPasscode"))
    }

    @Test
    fun changePasswordNeedsEqualPasswordsAndTheOtpThenSignsIn() {
        val host = signIn()
        fun change(password: String) {
            // change sets both fields to the same password, confirms it with the OTP, and expects
            // a toast on the main screen.
            host.menu().click("changePasssword").wait(1.0).type("edtNewPassword", password).type("edtConfirmNewPassword", password)
                .click("btnUpdate").wait(2.0).otp("919876543210").wait(3.0)
            assertEquals("Password changed successfully.", host.toasts().last())
            assertEquals(ParentMainActivity::class.java, host.activity.javaClass)
        }
        // Unequal passwords stop at a toast and leave the change-password screen open.
        host.menu().click("changePasssword").wait(1.0).type("edtNewPassword", "secret99").type("edtConfirmNewPassword", "secret98").click("btnUpdate")
        assertEquals("Password Mismatch", host.toasts().last())
        assertEquals(ChangePasswordActivity::class.java, host.activity.javaClass)
        host.back()
        change("secret99")
        // The old password must now be refused by the login screen.
        host.launch(Intent(app, LoginWithCredentialsActivity::class.java)).type("etMobileNumberCredentials", "9876543210")
            .type("edtPassword", "parent123").click("btnLogin").wait(3.0)
        assertEquals("Invalid mobile number or password.", host.toasts().last())
        // The backend is asked directly whether the new password works, instead of signing in
        // through the screens a second time.
        assertEquals("success", login("secret99"))
        host.back()
        // The password is changed back, so the account keeps its original credentials.
        change("parent123")
    }
}
