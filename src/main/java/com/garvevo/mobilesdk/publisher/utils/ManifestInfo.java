/*
 * Reads the host app's own manifest once, at construction, to answer three yes/no questions that
 * gate caching. The first is whether the application meta-data maps the caching key to one exact
 * expected value. The second is whether a specific caching service class is declared, and the
 * third is whether the external-storage read and write permissions are requested. The constructor
 * runs the three init methods, and each one queries PackageManager for the app's own package name
 * and stores a boolean. The getters only return those stored values, so an existing instance never
 * re-reads the manifest. A failed lookup is swallowed and counts as absent.
 */
package com.garvevo.mobilesdk.publisher.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Bundle;

/**
 * Class that wraps methods for fetching the presence or absence of info in the current application's manifest.
 */
public class ManifestInfo {
    private static final String CACHING_METADATA_NAME = "cachingUuid";
    private static final String CACHING_ENABLED_UUID = "5164b968-e269-49d5-ba20-6ec37bd3aeb0";

    private boolean isMetadataKeyPresent;
    private boolean isCachingServicePresent;
    private boolean areCachingPermissionsPresent;

    public ManifestInfo(final Context context) {
        initMetadataPresence(context);
        initServicePresence(context);
        initPermissionsPresence(context);
    }

    private void initMetadataPresence(final Context context) {
        boolean found = false;
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = info.metaData;
            // A manifest with no meta-data leaves the bundle null, which reads as the key absent.
            String downloadEnabledFlag = bundle == null ? null : bundle.getString(CACHING_METADATA_NAME);
            // Comparing from the constant side means a missing key (null) does not match, and only
            // an exact string match sets the flag.
            if (CACHING_ENABLED_UUID.equals(downloadEnabledFlag)) {
                found = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            /* Don't care */
        }

        isMetadataKeyPresent = found;
    }

    private void initPermissionsPresence(final Context context) {
        /* no need for any permissions dancing on 4.4+ devices */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            areCachingPermissionsPresent = true;
            return;
        }

        boolean readExternalStorageFound = false;
        boolean writeExternalStorageFound = false;
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] requestedPermissions = packageInfo.requestedPermissions;
            // The array is null when the app requests no permissions, which leaves both flags
            // false.
            if (requestedPermissions != null) {
                for (String permName : requestedPermissions) {
                    if (permName.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        readExternalStorageFound = true;
                    } else if (permName.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        writeExternalStorageFound = true;
                    }
                }
            }
        } catch (Exception e) {
            /* Don't care */
        }

        // Both permissions must appear: a manifest requesting only WRITE_EXTERNAL_STORAGE leaves
        // read false, so the result is false.
        areCachingPermissionsPresent = readExternalStorageFound && writeExternalStorageFound;
    }

    private void initServicePresence(final Context context) {
        boolean found = false;
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);
            ServiceInfo[] services = packageInfo.services;
            // If the services array is null, this loop throws, and the catch below turns that into
            // false.
            for (ServiceInfo oneService : services) {
                // Matching is by fully qualified class name, so moving or renaming that service
                // class makes this check fail.
                if (oneService.name.equals("com.garvevo.mobilesdk.publisher.vast.cache.VastCachingService")) {
                    found = true;
                    break;
                }
            }
        } catch (Exception e) {
            /* Don't care */
        }

        isCachingServicePresent = found;
    }

    public boolean isCachingServicePresent() {
        return isCachingServicePresent;
    }

    public boolean areCachingPermissionsPresent() {
        return areCachingPermissionsPresent;
    }

    public boolean isMetadataKeyPresent() {
        return isMetadataKeyPresent;
    }
}
