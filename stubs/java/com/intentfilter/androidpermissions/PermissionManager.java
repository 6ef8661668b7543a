// Stand-in for the android-permissions library's PermissionManager (not served by any registry
// reached here). It asks the user nothing: it reports what the app already holds.
package com.intentfilter.androidpermissions;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.intentfilter.androidpermissions.models.DeniedPermission;
import com.intentfilter.androidpermissions.models.DeniedPermissions;

import java.util.Arrays;
import java.util.Collection;

public class PermissionManager {

    public interface PermissionRequestListener {
        void onPermissionGranted();

        void onPermissionDenied(DeniedPermissions deniedPermissions);
    }

    private final Context context;

    private PermissionManager(Context context) {
        this.context = context;
    }

    public static PermissionManager getInstance(Context context) {
        return new PermissionManager(context);
    }

    /**
     * Calls onPermissionGranted when every permission is held, else onPermissionDenied with the
     * ones that are not.
     */
    public void checkPermissions(Collection<String> permissions, PermissionRequestListener listener) {
        DeniedPermissions denied = new DeniedPermissions();
        for (String permission : permissions) {
            // A permission that is not held is reported as denied at once, while the library first
            // asks the user and calls the listener only after the answer.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(new DeniedPermission(permission, canStillBeGranted(permission)));
            }
        }
        if (denied.isEmpty()) {
            listener.onPermissionGranted();
        } else {
            listener.onPermissionDenied(denied);
        }
    }

    /**
     * A rationale is worth showing while the user could still grant the permission: it is a
     * runtime permission (API 23+) that the app's manifest asks for and no policy has revoked.
     */
    private boolean canStillBeGranted(String permission) {
        if (Build.VERSION.SDK_INT < 23) return false;
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo info = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            // This flag ignores whether the user has already declined, which Android's
            // shouldShowRequestPermissionRationale takes into account.
            return info.requestedPermissions != null
                    && Arrays.asList(info.requestedPermissions).contains(permission)
                    && !packageManager.isPermissionRevokedByPolicy(permission, context.getPackageName());
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
