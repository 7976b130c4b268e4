/*
 * Single-method interface, usable as a lambda, that receives a referrer string.
 */
package com.ads.deter

fun interface ReferrerCallback {
    fun onResult(referrer: String)
}
