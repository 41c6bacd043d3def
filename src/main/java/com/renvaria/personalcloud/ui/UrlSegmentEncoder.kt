/*
 * Usable as a plain function value; '/' inside a segment becomes %2F.
 */
package com.renvaria.personalcloud.ui

import android.net.Uri

/** Percent-encode one path segment with Uri.encode. */
object UrlSegmentEncoder : (String) -> CharSequence {
    override fun invoke(segment: String): CharSequence = Uri.encode(segment)
}
