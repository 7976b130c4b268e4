/*
 * Reads the install referrer once and publishes it through EventDispatcher, then hands the
 * referrer string to the callback. connect() builds the client and registers this object as its
 * listener, so the result arrives later in onInstallReferrerSetupFinished. A successful read
 * dispatches ReferrerReceivedEvent, ReferrerInfo and ReferrerDoneEvent before calling onResult.
 * Failures go through reportError instead, which sends an ErrorEvent and empty data.
 */
package com.ads.deter

import android.content.Context
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import events.ErrorEvent
import events.ReferrerDoneEvent
import events.ReferrerInfo
import events.ReferrerReceivedEvent
import events.ReferrerValue

class InstallReferrerFetcher(
    @JvmField val context: Context,
    @JvmField val callback: ReferrerCallback
) : InstallReferrerStateListener {

    /**
     * Assigned only in connect(), so connect() must run before the setup callback or reportError
     * reads it.
     */
    lateinit var referrerClient: InstallReferrerClient

    fun connect() {
        referrerClient = InstallReferrerClient.newBuilder(context).build()
        referrerClient.startConnection(this)
    }

    override fun onInstallReferrerSetupFinished(responseCode: Int) {
        // Any code other than OK goes straight to reportError with the code's decimal text as the
        // message, and no referrer is read.
        when (responseCode) {
            InstallReferrerClient.InstallReferrerResponse.OK -> {
                try {
                    // Fields missing from a null response fall back to "" or 0L below.
                    val response: ReferrerDetails? = referrerClient.installReferrer
                    EventDispatcher.instance.dispatch(
                        ReferrerReceivedEvent(value = ReferrerValue(response?.installReferrer ?: ""))
                    )
                    EventDispatcher.instance.dispatch(
                        ReferrerInfo(
                            referrer = response?.installReferrer ?: "",
                            installVersion = response?.installVersion ?: "",
                            referrerClickTimestamp = response?.referrerClickTimestampSeconds ?: 0L,
                            referrerClickServerTimestamp = response?.referrerClickTimestampServerSeconds ?: 0L,
                            installBeginTimestamp = response?.installBeginTimestampSeconds ?: 0L,
                            installBeginServerTimestamp = response?.installBeginTimestampServerSeconds ?: 0L
                        )
                    )
                    EventDispatcher.instance.dispatch(ReferrerDoneEvent())
                    callback.onResult(response?.installReferrer ?: "")
                } catch (e: Exception) {
                    // An exception without a message is reported as an empty error string.
                    reportError(e.message ?: "")
                } finally {
                    // Closes the connection after both success and a caught exception, but the
                    // non-OK branch below never calls endConnection.
                    referrerClient.endConnection()
                }
            }
            else -> reportError(responseCode.toString())
        }
    }

    /**
     * A disconnect is ignored, with no retry and no callback.
     */
    override fun onInstallReferrerServiceDisconnected() {}

    // Publishes the error together with empty referrer data, then reports an empty result.
    fun reportError(error: String) {
        EventDispatcher.instance.dispatch(ErrorEvent(value = ReferrerValue(error)))
        EventDispatcher.instance.dispatch(
            ReferrerInfo(
                referrer = "",
                installVersion = "",
                referrerClickTimestamp = 0L,
                installBeginTimestamp = 0L,
                referrerClickServerTimestamp = 0L,
                installBeginServerTimestamp = 0L
            )
        )
        EventDispatcher.instance.dispatch(ReferrerDoneEvent())
        callback.onResult("")
    }
}
