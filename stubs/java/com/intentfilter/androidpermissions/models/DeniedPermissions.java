// Stand-in for the android-permissions library's DeniedPermissions (see PermissionManager).
package com.intentfilter.androidpermissions.models;

import java.util.ArrayList;

public class DeniedPermissions extends ArrayList<DeniedPermission> {
}
