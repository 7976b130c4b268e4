/*
 * Robolectric tests for InstallReferrerFetcher that record every event the shared EventDispatcher
 * sends and the string passed to the callback. One test registers a Play Store package and service
 * whose binder returns fixed referrer details. The other runs with no such package, so the error
 * path is taken.
 */
package com.ads.deter

import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Bundle
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import events.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class InstallReferrerFetcherTest {
    val app = RuntimeEnvironment.getApplication()
    val events = mutableListOf<Any>()
    var result: String? = null

    /**
     * The listener is added before connect so no event is missed. Idling the main looper runs
     * posted work so events and result are filled before the asserts.
     */
    fun fetch() {
        EventDispatcher.instance.listeners.add { events.add(it) }
        InstallReferrerFetcher(app, { result = it }).connect()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun publishesReferrerFromPlayStore() {
        // Stand-in Play Store on Robolectric's device
        val service = ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = service.packageName; versionCode = 80837300 })
        pm.addServiceIfNotPresent(service)
        // Lets an intent with this action resolve to the registered service.
        pm.addIntentFilterForService(service, IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"))
        val details = Bundle().apply {
            putString("install_referrer", "ref")
            putString("install_version", "1.2")
            putLong("referrer_click_timestamp_seconds", 1)
            putLong("install_begin_timestamp_seconds", 2)
            putLong("referrer_click_timestamp_server_seconds", 3)
            putLong("install_begin_timestamp_server_seconds", 4)
        }
        // Any bind to that component receives this stub, whose c returns the prepared bundle.
        shadowOf(app).setComponentNameAndServiceForBindService(service, object : IGetInstallReferrerService.Stub() {
            override fun c(bundle: Bundle) = details
        })
        fetch()
        // The bundle values are click 1, begin 2, click server 3 and begin server 4. In
        // ReferrerInfo's constructor order they read 1, 3, 2, 4.
        assertEquals(listOf(ReferrerReceivedEvent(ReferrerValue("ref")), ReferrerInfo("ref", "1.2", 1, 3, 2, 4), ReferrerDoneEvent()), events)
        assertEquals("ref", result)
    }

    @Test
    fun reportsErrorWithoutPlayStore() {
        fetch()
        assertEquals(listOf(ErrorEvent(ReferrerValue("2")), ReferrerInfo("", "", 0, 0, 0, 0), ReferrerDoneEvent()), events)
        assertEquals("", result)
    }
}
