/*
 * Pairs a username with a role string; equality compares both fields.
 */
package com.renvaria.personalcloud.net

data class NasUser(val username: String, val role: String)
