package com.renvaria.personalcloud

import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.renvaria.personalcloud.data.Prefs
import com.renvaria.personalcloud.ui.HomeActivity
import com.renvaria.personalcloud.ui.LoginActivity
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    companion object {
        lateinit var nas: NasStub
        @BeforeClass @JvmStatic fun up() { nas = NasStub() }
        @AfterClass @JvmStatic fun down() = nas.close()
    }

    private fun LoginActivity.field(id: Int) = findViewById<TextView>(id)

    @Test
    fun appStartMakesBackupChannel() {
        val nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        val ch = nm.getNotificationChannel(App.CHANNEL_BACKUP)
        assertEquals("备份", ch.name)
        assertEquals(NotificationManager.IMPORTANCE_LOW, ch.importance)
    }

    @Test
    fun blankFieldShowsMessage() {
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        a.field(R.id.etUser).text = ""
        a.field(R.id.btnLogin).performClick()
        assertEquals("请填写服务器地址、用户名和口令", a.field(R.id.tvError).text.toString())
    }

    @Test
    fun wrongPasswordShowsServerMessageThenLoginOpensHome() {
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        a.field(R.id.etServer).text = nas.url + "/"
        a.field(R.id.etUser).text = USER
        a.field(R.id.etPassword).text = "wrong"
        a.field(R.id.btnLogin).performClick()
        waitFor("error") { a.field(R.id.tvError).text.isNotEmpty() }
        assertEquals("用户名或口令错误", a.field(R.id.tvError).text.toString())

        a.field(R.id.etPassword).text = PASSWORD
        a.field(R.id.btnLogin).performClick()
        waitFor("home") { a.isFinishing }
        assertEquals(HomeActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        val prefs = Prefs(a)
        assertTrue(prefs.isLoggedIn)
        assertEquals(nas.url, prefs.serverUrl)

        // Logged in: the login screen goes straight on to home.
        val again = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertTrue(again.isFinishing)
        assertEquals(HomeActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
    }

    @Test
    fun checkUpdateShowsVersionAndOpensDownloadLink() {
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        a.field(R.id.etServer).text = nas.url
        a.field(R.id.tvCheckUpdate).performClick()
        waitFor("dialog") { ShadowDialog.getLatestDialog() != null }
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(d.findViewById<TextView>(android.R.id.message)!!.text.contains("1.5.0"))
        assertFalse(a.field(R.id.tvCheckUpdate).text.isEmpty())
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val open = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("${nas.url}/download/pc.apk", open.dataString)
    }
}
