/*
 * Behaves like the other encoders: each segment is escaped alone, '/' included.
 */
package com.renvaria.personalcloud.ui

import android.net.Uri

/** Percent-encode one path segment with Uri.encode. */
object ThumbSegmentEncoder : (String) -> CharSequence {
    override fun invoke(segment: String): CharSequence = Uri.encode(segment)
}
