/*
 * Reports the installed build to the page, so its status can say which version is running.
 */
package com.welrira.mach1;

import android.content.Context;
import android.content.pm.PackageManager;

final class BuildInfo {

    private BuildInfo() {}

    /** The installed package's versionName, as the manifest gives it. */
    static String versionName(Context c) throws PackageManager.NameNotFoundException {
        return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
    }
}
