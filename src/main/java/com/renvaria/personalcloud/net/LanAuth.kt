/*
 * Bundles an availability flag, a token string and a list of base strings.
 */
package com.renvaria.personalcloud.net

data class LanAuth(
    val available: Boolean,
    val token: String,
    val bases: List<String>,
)
