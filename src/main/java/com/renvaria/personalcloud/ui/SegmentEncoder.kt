/*
 * A function object whose Uri.encode escapes '/', so a segment never splits paths.
 */
package com.renvaria.personalcloud.ui

import android.net.Uri

/** Percent-encode one path segment with Uri.encode. */
object SegmentEncoder : (String) -> CharSequence {
    override fun invoke(segment: String): CharSequence = Uri.encode(segment)
}
