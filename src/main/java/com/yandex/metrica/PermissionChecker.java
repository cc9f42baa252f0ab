/*
 * Reports whether packageName holds a permission, asking the PackageManager; a null permission
 * always counts as granted.
 */
package com.yandex.metrica;

import android.content.pm.PackageManager;

final class PermissionChecker {
    public static boolean hasPermission(final PackageManager packageManager, final String packageName, final String permission) {
        return permission == null || packageManager.checkPermission(permission, packageName) == PackageManager.PERMISSION_GRANTED;
    }
}
