/*
 * On click, requests the single runtime permission held at a fixed index of the installer's
 * permissions array, passing that entry's request code so the permission result can be matched
 * back.
 */
package app.update;

import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;

public class InstallClickListener implements DialogInterface.OnClickListener {
    public final ApkInstaller installer;
    public final int index;

    public InstallClickListener(ApkInstaller apkInstaller, int index) {
        this.installer = apkInstaller;
        this.index = index;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialog, int choice) {
        ApkInstaller.PermissionRequest request = this.installer.permissions[this.index];
        ActivityCompat.requestPermissions(this.installer.activity, new String[]{request.permission}, request.requestCode);
    }
}
