/*
 * Wraps a Long callback in a class, forwarding each value unchanged.
 */
package com.renvaria.personalcloud.ui

class ProgressReporter(private val report: (Long) -> Unit) : (Long) -> Unit {
    override fun invoke(value: Long) {
        report(value)
    }
}
