package com.renvaria.personalcloud

import com.renvaria.personalcloud.net.ApiException
import com.renvaria.personalcloud.net.AuthException
import com.renvaria.personalcloud.net.NasApi
import java.io.ByteArrayInputStream
import java.net.HttpURLConnection
import java.net.URL
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** NasApi's rules against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class NasApiTest {
    companion object {
        lateinit var nas: NasStub
        @BeforeClass @JvmStatic fun up() { nas = NasStub("home", "office=offline") }
        @AfterClass @JvmStatic fun down() = nas.close()
    }

    private val api = NasApi(nas.url + "/").apply { token = login(USER, PASSWORD).first }

    @Test
    fun errorsAreAuthOrTheServersMessage() {
        assertThrows(AuthException::class.java) { NasApi(nas.url, "stale").list("home", "/") }
        val wrong = assertThrows(ApiException::class.java) { NasApi(nas.url).login(USER, "nope") }
        assertEquals(401, wrong.code)
        assertEquals("用户名或口令错误", wrong.message)
        assertEquals("节点离线：office", assertThrows(ApiException::class.java) { api.list("office", "/") }.message)
    }

    @Test
    fun serverUploadWritesDirAndRelOrQueuesForOfflineNode() {
        assertFalse(api.upload("home", "/up", "sub/a b.txt", ByteArrayInputStream("hi".toByteArray()), 2))
        assertEquals("hi", nas.file("home", "up/sub/a b.txt").readText())
        assertTrue(api.stat("home", "/up/sub/a b.txt").let { it.exists && it.size == 2L && !it.isDir })
        assertTrue(api.upload("office", "/up", "q.txt", ByteArrayInputStream("q".toByteArray()), 1))
        assertFalse(nas.file("office", "up/q.txt").exists())
    }

    @Test
    fun tusResumesFromTheServersOffsetAndFallsBackWhenTheFileExists() {
        val lan = api.lanAuth("home")
        val base = lan.bases.single()
        // An upload the phone began earlier: 4 of 10 bytes are on the node.
        fun tus(method: String, vararg headers: Pair<String, String>, body: String? = null) =
            (URL("$base/api/tus/t%20dir/f.bin").openConnection() as HttpURLConnection).run {
                requestMethod = method
                setRequestProperty("X-Auth", lan.token)
                headers.forEach { (k, v) -> setRequestProperty(k, v) }
                if (body != null) { doOutput = true; outputStream.use { it.write(body.toByteArray()) } }
                responseCode
            }
        assertEquals(201, tus("POST", "Upload-Length" to "10"))
        assertEquals(204, tus("PATCH", "Upload-Offset" to "0", body = "0123"))
        assertEquals(4L, api.tusOffset(base, lan.token, "t dir/f.bin"))

        val seen = mutableListOf<Long>()
        assertTrue(api.tusUpload(base, lan.token, "t dir/f.bin", ByteArrayInputStream("0123456789".toByteArray()), 10, { seen += it }))
        assertEquals(listOf(10L), seen)
        assertEquals("0123456789", nas.file("home", "t dir/f.bin").readText())

        val exists = assertThrows(IllegalStateException::class.java) {
            api.tusUpload(base, lan.token, "t dir/f.bin", ByteArrayInputStream("abc".toByteArray()), 3)
        }
        assertEquals("tus_exists", exists.message)
        assertTrue(api.uploadLan(base, lan.token, "t dir/f.bin", ByteArrayInputStream("abc".toByteArray()), 3))
        assertEquals(3L, api.statLan(base, lan.token, "/t dir/f.bin").size)
        assertFalse(api.statLan(base, lan.token, "t dir/none").exists)
        assertThrows(AuthException::class.java) { api.statLan(base, "stale", "t dir/f.bin") }
    }
}
