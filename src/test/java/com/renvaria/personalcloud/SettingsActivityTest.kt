package com.renvaria.personalcloud

import android.content.DialogInterface
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.renvaria.personalcloud.data.Prefs
import com.renvaria.personalcloud.ui.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = Prefs(app).apply { serverUrl = "http://127.0.0.1:9"; token = "t0" }

    init { testWorkManager() }

    private fun settings() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    private fun SettingsActivity.field(id: Int) = findViewById<TextView>(id)

    @Test
    fun showsEditsAndSavesRefusingBlankServerWithNodeDropdown() {
        NasStub("home", "office=offline").use { nas ->
            val p = nas.loginPrefs()
            p.maxVideoMb = 80
            val a = settings()
            assertEquals(nas.url, a.field(R.id.etServer).text.toString())
            assertEquals("80", a.field(R.id.etMaxVideo).text.toString())
            waitFor("nodes") { a.field(R.id.tvNodeHint).text.startsWith("共 2 个节点") }
            val node = a.findViewById<MaterialAutoCompleteTextView>(R.id.etNode)
            assertEquals(listOf("home（online）", "office（offline）"), (0 until node.adapter.count).map { node.adapter.getItem(it) })

            a.field(R.id.etServer).text = " "
            a.field(R.id.btnSave).performClick()
            assertEquals("服务器地址不能为空", a.field(R.id.tvNodeHint).text.toString())
            assertFalse(a.isFinishing)

            a.field(R.id.etServer).text = nas.url + "//"
            node.setText("office（offline）")
            a.field(R.id.etMaxVideo).text = "250"
            a.findViewById<CompoundButton>(R.id.swWifi).isChecked = false
            a.field(R.id.btnSave).performClick()
            assertTrue(a.isFinishing)
            assertEquals(nas.url, p.serverUrl)
            assertEquals("office", p.nodeId)
            assertEquals(250, p.maxVideoMb)
            assertFalse(p.wifiOnly)
        }
    }

    @Test
    fun savedNodeAndSizeFallBackWhenNotGiven() {
        val a = settings()
        a.findViewById<MaterialAutoCompleteTextView>(R.id.etNode).setText("自动选择")
        a.field(R.id.etMaxVideo).text = "abc"
        a.field(R.id.btnSave).performClick()
        assertEquals("", prefs.nodeId)
        assertEquals(100, prefs.maxVideoMb)
    }

    @Test
    fun autoBackupSwitchSchedulesAndCancelsDailyWork() {
        fun auto() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("personal_cloud_backup_auto").get().single()
        settings().apply { findViewById<CompoundButton>(R.id.swAuto).isChecked = true; field(R.id.btnSave).performClick() }
        assertTrue(prefs.autoBackup)
        assertEquals(WorkInfo.State.ENQUEUED, auto().state)
        assertTrue(auto().tags.contains(com.renvaria.personalcloud.backup.BackupWorker::class.java.name))
        settings().apply { findViewById<CompoundButton>(R.id.swAuto).isChecked = false; field(R.id.btnSave).performClick() }
        assertEquals(WorkInfo.State.CANCELLED, auto().state)
    }

    @Test
    fun failureListShowsAndClears() {
        prefs.recordFailure("photo:9", "lost.jpg", 9, "网络中断")
        prefs.recordFailure("photo:9", "lost.jpg", 9, "网络中断")
        val a = settings()
        a.field(R.id.btnFailures).performClick()
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        val msg = d.findViewById<TextView>(android.R.id.message)!!.text.toString()
        assertTrue(msg, msg.startsWith("lost.jpg（失败 2 次）\n    网络中断\n"))
        d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        idle()
        assertTrue(prefs.failureList().isEmpty())
        assertEquals("已清除失败记录", a.field(R.id.tvNodeHint).text.toString())
    }

    @Test
    fun aboutShowsVersionPackageAndSignature() {
        val a = settings()
        assertEquals("版本：1.4.1（23）", a.field(R.id.tvAboutVersion).text.toString())
        assertEquals("包名：com.renvaria.personalcloud", a.field(R.id.tvAboutPackage).text.toString())
        assertTrue(a.field(R.id.tvAboutSign).text.startsWith("签名 SHA-256："))
    }
}
