/*
 * Checks three readers on their own: ContactsBackup.vCard over fake contacts data rows,
 * FolderBackup.walk and label over a fake document tree, and FileListAdapter's kindOf and
 * formatSize. Each test registers the fake providers it needs, and the expected values are spelled
 * out in full, so any change in escaping, ordering or rounding fails the test.
 */
package com.renvaria.personalcloud

import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds
import com.renvaria.personalcloud.backup.ContactsBackup
import com.renvaria.personalcloud.backup.FolderBackup
import com.renvaria.personalcloud.ui.FileListAdapter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** What the backup reads from the phone, and how files are sorted into kinds and sizes. */
@RunWith(RobolectricTestRunner::class)
class ContentTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun vCardEscapesAndGroupsByRawContact() {
        FakeProvider.register("com.android.contacts")
        fun row(id: Long, kind: String, name: String?, value: String?) =
            mapOf("raw_contact_id" to id, "mimetype" to kind, "display_name" to name, "data1" to value)
        // Rows come interleaved and out of order; the output groups them per raw contact, with
        // contact 2 first because its first row came first, its name Wang taken from the email row
        // as the phone row has none, and contact 3 left out because its name is empty and it has
        // no other data.
        FakeProvider.rows["com.android.contacts/data"] = listOf(
            row(2, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, null, "110"),
            row(1, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "A;B,C\\D\nE", null),
            row(2, CommonDataKinds.Email.CONTENT_ITEM_TYPE, "Wang", "w@x.cn"),
            row(3, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "", null),
        )
        // Semicolon, comma and backslash each get a leading backslash and the newline becomes \n,
        // in both FN and N; phones are written as TYPE=CELL and emails as TYPE=INTERNET.
        assertEquals(
            "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Wang\r\nN:Wang;;;;\r\nTEL;TYPE=CELL:110\r\nEMAIL;TYPE=INTERNET:w@x.cn\r\nEND:VCARD\r\n" +
                "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:A\\;B\\,C\\\\D\\nE\r\nN:A\\;B\\,C\\\\D\\nE;;;;\r\nEND:VCARD\r\n",
            ContactsBackup.vCard(app),
        )
    }

    @Test
    fun folderWalkSkipsDotEntriesAndKeepsRelativePaths() {
        FakeProvider.register("docs")
        // Root t has an empty name; .git with its contents and .nomedia must be skipped, and kept
        // paths are relative to the root with / between levels.
        FakeProvider.doc("t", "", null, "a", "dot", "d")
        FakeProvider.doc("a", "a.txt", "a".toByteArray())
        FakeProvider.doc("dot", ".git", null, "in")
        FakeProvider.doc("in", "config", "c".toByteArray())
        FakeProvider.doc("d", "d", null, "b", "h")
        FakeProvider.doc("b", "b.txt", "bb".toByteArray())
        FakeProvider.doc("h", ".nomedia", "".toByteArray())
        val tree = Uri.parse("content://docs/tree/t")
        // Sizes come from the document bytes: a.txt has 1 and d/b.txt has 2.
        assertEquals(listOf("a.txt" to 1L, "d/b.txt" to 2L), FolderBackup.walk(app, tree).map { it.rel to it.size })
        // maxFiles = 1 stops after the first kept file in walk order.
        assertEquals(listOf("a.txt"), FolderBackup.walk(app, tree, maxFiles = 1).map { it.rel })
        // With the root's name empty, label() returns the fallback 指定文件夹.
        assertEquals("指定文件夹", FolderBackup.label(app, tree))
    }

    @Test
    fun kindsAndSizes() {
        // The extension match ignores case (P.JPG is an image), a.tar.gz counts as zip, and a name
        // without an extension or with an unknown one is other.
        assertEquals(
            listOf("image", "video", "audio", "zip", "text", "office", "other", "other"),
            listOf("P.JPG", "m.mkv", "s.flac", "a.tar.gz", "r.md", "x.pptx", "noext", "a.exe").map { FileListAdapter.kindOf(it) },
        )
        // Worked sizes: -1 prints 0 B, 1023 stays in bytes with one decimal, 1536 is 1.5 KB, 2 shl
        // 30 is 2.0 GB, and 1 shl 50 stops at the largest unit as 1024.0 TB.
        assertEquals(
            listOf("0 B", "0 B", "1023.0 B", "1.5 KB", "2.0 GB", "1024.0 TB"),
            listOf(-1L, 0L, 1023L, 1536L, 2L shl 30, 1L shl 50).map { FileListAdapter.formatSize(it) },
        )
    }
}
