/*
 * Stand-in for ARCore (com.google.ar.core), which no reachable registry serves and which needs
 * an AR device. It holds only what ArTracker calls: the device counts as supported and installed,
 * the camera pose is what a caller sets in Session.cameraPose, and there are no planes unless a
 * caller adds them to Session.planes.
 */
package com.google.ar.core;

import android.app.Activity;
import android.content.Context;

public class ArCoreApk {
    public enum Availability {
        UNKNOWN_CHECKING, UNSUPPORTED_DEVICE_NOT_CAPABLE, SUPPORTED_APK_TOO_OLD,
        SUPPORTED_NOT_INSTALLED, SUPPORTED_INSTALLED;
        public boolean isTransient() { return this == UNKNOWN_CHECKING; }
        public boolean isSupported() { return ordinal() >= SUPPORTED_APK_TOO_OLD.ordinal(); }
    }

    public enum InstallStatus { INSTALLED, INSTALL_REQUESTED }

    private static final ArCoreApk INSTANCE = new ArCoreApk();

    public static ArCoreApk getInstance() { return INSTANCE; }

    public Availability checkAvailability(Context context) { return Availability.SUPPORTED_INSTALLED; }

    public InstallStatus requestInstall(Activity activity, boolean userRequestedInstall) {
        return InstallStatus.INSTALLED;
    }
}
