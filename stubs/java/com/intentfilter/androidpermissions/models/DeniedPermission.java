// Stand-in for the android-permissions library's DeniedPermission (see PermissionManager).
package com.intentfilter.androidpermissions.models;

public class DeniedPermission {
    private final String permission;
    private final boolean showRationale;

    public DeniedPermission(String permission, boolean showRationale) {
        this.permission = permission;
        this.showRationale = showRationale;
    }

    public boolean shouldShowRationale() {
        return showRationale;
    }

    @Override
    public String toString() {
        return permission;
    }
}
