/*
 * Supplies a device identifier string from Android system services; the single static method needs
 * only a Context and keeps no state.
 */
package com.oblalin;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class WifiUtils {

    /**
     * 设备号：优先IMEI，取不到用ANDROID_ID，再取不到用固定值，不会返回null
     */
    public static String getIMEI(Context context) {
        String id = null;
        try {
            // getDeviceId can throw, for example when the phone-state permission is missing, or
            // return null; either way the next fallback applies.
            id = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (Exception e) {
            // 新系统不给第三方应用设备号
        }
        // An empty ID is treated the same as a missing one.
        if (id == null || id.length() == 0) {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return id == null || id.length() == 0 ? "000000000000000" : id;
    }
}
