package com.renvaria.personalcloud

import android.content.Intent
import android.net.Uri
import android.widget.CompoundButton
import android.widget.TextView
import com.renvaria.personalcloud.data.LedgerDb
import com.renvaria.personalcloud.data.Prefs
import com.renvaria.personalcloud.ui.HomeActivity
import com.renvaria.personalcloud.ui.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    private val prefs = Prefs(RuntimeEnvironment.getApplication()).apply {
        token = "t0"; username = USER; nodeId = "home"
    }

    init { testWorkManager() }

    private fun home() = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
    private fun HomeActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun showsAccountNodeLastBackupAndLedgerAndSavesSwitches() {
        prefs.lastBackupAt = 1_700_000_000_000L
        prefs.lastSummary = "上传 3 个"
        LedgerDb(RuntimeEnvironment.getApplication()).apply { markUploaded("a", 1, 1); markUploaded("b", 2, 2) }
        val a = home()
        assertEquals("账号：$USER", a.text(R.id.tvAccount))
        assertEquals("节点：home", a.text(R.id.tvNode))
        assertTrue(a.text(R.id.tvLastBackup).startsWith("上次备份：2023-11-1"))
        assertTrue(a.text(R.id.tvLastBackup).endsWith("\n上传 3 个"))
        waitFor("ledger") { a.text(R.id.tvLedger) == "增量台账：2 个已备份文件" }

        a.findViewById<CompoundButton>(R.id.cbPhotos).isChecked = false
        a.findViewById<CompoundButton>(R.id.cbVideos).isChecked = true
        assertFalse(prefs.backupPhotos)
        assertTrue(prefs.includeVideos)
    }

    @Test
    fun pickedFolderIsSavedWithItsLabel() {
        FakeProvider.register("docs")
        FakeProvider.doc("t", "Pictures", null)
        val a = home()
        a.findViewById<TextView>(R.id.btnPickFolder).performClick()
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.action)
        val tree = Uri.parse("content://docs/tree/t")
        shadowOf(a).receiveResult(pick.intent, android.app.Activity.RESULT_OK, Intent().setData(tree))
        assertEquals(tree.toString(), prefs.folderUri)
        assertEquals("Pictures", prefs.folderLabel)
        assertTrue(prefs.backupFolder)
        assertEquals("文件夹：Pictures", a.text(R.id.tvFolderPath))
    }

    @Test
    fun logoutClearsTokenAndOpensLogin() {
        val a = home()
        a.findViewById<TextView>(R.id.btnLogout).performClick()
        assertFalse(prefs.isLoggedIn)
        assertEquals(USER, prefs.username)
        assertEquals(LoginActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(a.isFinishing)
    }
}
