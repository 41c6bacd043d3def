/*
 * Reports whether something exists, its size and directory flag, compared by value.
 */
package com.renvaria.personalcloud.net

data class RemoteStat(val exists: Boolean, val size: Long, val isDir: Boolean)
