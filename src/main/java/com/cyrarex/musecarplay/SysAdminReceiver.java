package com.cyrarex.musecarplay;

import android.app.admin.DeviceAdminReceiver;

/** Device admin for the Screen Off button (force-lock only, see res/xml/device_admin.xml). */
public class SysAdminReceiver extends DeviceAdminReceiver {
}
