/*
 * Counts contacts and exports each raw contact's name, phone numbers and e-mail addresses as vCard
 * 3.0 text. The export reads matching rows from the contacts data table in a single pass. It
 * groups them by raw contact ID in first-seen order, then writes one card per group. Both entry
 * points return 0 or an empty string when the provider yields no cursor.
 */
package com.renvaria.personalcloud.backup

import android.content.Context
import android.provider.ContactsContract

object ContactsBackup {

    /** 通讯录总条数 */
    fun count(context: Context): Int {
        val cr = context.contentResolver.query(
            ContactsContract.Contacts.CONTENT_URI,
            arrayOf(ContactsContract.Contacts._ID),
            null, null, null
        ) ?: return 0
        // The projection asks only for the ID, so the result is just the cursor's row count; use
        // closes the cursor even though the block returns early.
        cr.use { return it.count }
    }

    /**
     * The backslash is escaped first so the backslashes added for newlines, commas and semicolons
     * are not doubled; for example "a,b" becomes "a\,b".
     */
    private fun esc(s: String): String =
        s.replace("\\", "\\\\").replace("\n", "\\n").replace(",", "\\,").replace(";", "\\;")

    /** 把通讯录（姓名/电话/邮箱）导出为 VCF 文本 */
    fun vCard(context: Context): String {
        data class Card(
            val name: String,
            val phones: MutableList<String> = mutableListOf(),
            val emails: MutableList<String> = mutableListOf(),
        )

        // Keyed by RAW_CONTACT_ID; insertion order keeps cards in the order their first row
        // arrived.
        val cards = LinkedHashMap<Long, Card>()
        val projection = arrayOf(
            ContactsContract.Data.RAW_CONTACT_ID,
            ContactsContract.Data.MIMETYPE,
            ContactsContract.Data.DISPLAY_NAME,
            ContactsContract.Data.DATA1,
            ContactsContract.Data.DATA2,
            ContactsContract.Data.DATA3,
        )
        // Limits rows to name, phone and e-mail kinds, so other mimetypes never reach the loop.
        val selection = "${ContactsContract.Data.MIMETYPE} IN (?,?,?)"
        val args = arrayOf(
            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
            ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
        )
        val cr = context.contentResolver.query(
            ContactsContract.Data.CONTENT_URI, projection, selection, args, null
        )
        cr?.use {
            while (it.moveToNext()) {
                val id = it.getLong(0)
                val mime = it.getString(1) ?: continue
                val disp = it.getString(2) ?: ""
                // DATA1 holds the phone number or the e-mail address depending on the mimetype
                val value = it.getString(3) ?: ""
                // The first row seen for a raw contact fixes the card's name, which may be blank.
                val card = cards.getOrPut(id) { Card(disp) }
                // Replaces a blank-named card with a named copy that shares the same phone and
                // e-mail lists, so values gathered so far are kept.
                if (card.name.isBlank() && disp.isNotBlank()) cards[id] = Card(disp, card.phones, card.emails)
                when (mime) {
                    // The card is fetched again rather than reusing card, because the line above
                    // may have swapped in a new instance.
                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE ->
                        if (value.isNotBlank()) cards.getOrPut(id) { Card(disp) }.phones.add(value)
                    ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE ->
                        if (value.isNotBlank()) cards.getOrPut(id) { Card(disp) }.emails.add(value)
                }
            }
        }
        val sb = StringBuilder()
        for (c in cards.values) {
            // Skips contacts with no name, phone or e-mail; a nameless contact that has a phone is
            // still written.
            if (c.name.isBlank() && c.phones.isEmpty() && c.emails.isEmpty()) continue
            sb.append("BEGIN:VCARD\r\nVERSION:3.0\r\n")
            sb.append("FN:").append(esc(c.name)).append("\r\n")
            // The whole display name goes into the first N component, and the remaining four are
            // left empty.
            sb.append("N:").append(esc(c.name)).append(";;;;\r\n")
            // Every number is labelled CELL whatever its actual type.
            for (p in c.phones) sb.append("TEL;TYPE=CELL:").append(esc(p)).append("\r\n")
            for (e in c.emails) sb.append("EMAIL;TYPE=INTERNET:").append(esc(e)).append("\r\n")
            sb.append("END:VCARD\r\n")
        }
        return sb.toString()
    }
}
