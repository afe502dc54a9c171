package com.renvolia.framework.androidauto;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import java.util.Arrays;

/**
 * Which callers may browse the app's media: the app itself, the system, and Android Auto when its
 * package really runs under the calling uid.
 */
public class PackageValidator {

    private final PackageManager packageManager;

    public PackageValidator(Context context) {
        packageManager = context.getPackageManager();
    }

    public boolean isCallerAllowed(Context context, String callingPackage, int callingUid) {
        // The app itself and the system pass without any package check.
        if (callingUid == Process.myUid() || callingUid == Process.SYSTEM_UID) {
            return true;
        }
        final String[] packages = packageManager.getPackagesForUid(callingUid);
        // Android Auto passes only when the package it names is one the system lists for the
        // calling uid, so the name alone is not enough; an unknown uid gives null and is refused.
        return AimAndroidAutoService.ANDROID_AUTO_PACKAGE_NAME.equals(callingPackage) && packages != null
                && Arrays.asList(packages).contains(callingPackage);
    }
}
