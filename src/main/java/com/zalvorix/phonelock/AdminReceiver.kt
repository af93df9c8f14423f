package com.zalvorix.phonelock

import android.app.admin.DeviceAdminReceiver

// 设备管理组件。
class AdminReceiver : DeviceAdminReceiver()
