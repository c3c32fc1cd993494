package app.update;

import android.app.Activity;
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
        ApkInstaller apkInstaller = this.installer;
        Activity activity = apkInstaller.activity;
        ApkInstaller.PermissionRequest[] permissionRequestArr = this.installer.permissions;
        int i = this.index;
        ActivityCompat.requestPermissions(activity, new String[]{permissionRequestArr[i].permission}, permissionRequestArr[i].requestCode);
    }
}
