/*
 * Checks under Robolectric that the manifest declares the app the way Android's device-admin
 * framework expects. The app label must match app_name. Exactly one receiver in this package must
 * answer the admin-enabled broadcast, guarded by BIND_DEVICE_ADMIN. Its metadata must name a
 * policy file that grants force-lock.
 */
package com.zalvorix.phonelock

import android.app.admin.DeviceAdminInfo
import android.app.admin.DeviceAdminReceiver
import android.content.Intent
import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AdminReceiverTest {
    @Test
    fun manifestRegistersDeviceAdmin() {
        val ctx = RuntimeEnvironment.getApplication()
        assertEquals(ctx.getString(R.string.app_name), ctx.applicationInfo.loadLabel(ctx.packageManager).toString())

        val intent = Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setPackage(ctx.packageName)
        // single() fails if no receiver, or more than one, matches the enable action.
        val ri = ctx.packageManager.queryBroadcastReceivers(intent, PackageManager.GET_META_DATA).single()
        assertEquals(AdminReceiver::class.java.name, ri.activityInfo.name)
        assertEquals(android.Manifest.permission.BIND_DEVICE_ADMIN, ri.activityInfo.permission)
        assertEquals(R.xml.device_admin, ri.activityInfo.metaData.getInt("android.app.device_admin"))

        // DeviceAdminInfo reads its policy list from the XML referenced in the metadata.
        assertTrue(DeviceAdminInfo(ctx, ri).usesPolicy(DeviceAdminInfo.USES_POLICY_FORCE_LOCK))
    }
}
