/*
 * Drives an update of the app's APK. startUpdate checks runtime storage permission and, on Android
 * 8 and later, the right to install unknown apps. requestDownload then either installs a file that
 * already exists or posts a download command to the supplied Handler. When a permission is
 * missing, the arguments are saved in the pending fields and the call returns after asking for one
 * permission or opening a settings screen, so startUpdate or requestDownload must be called again
 * once the user answers. installState is shared between startUpdate and ensureInstallPermission,
 * and installApk hands the file to the system package installer.
 */
package app.update;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;

import com.soltavex.vcc.R;

import java.io.File;

/**
 * Helper class to manage APK downloading and installation.
 */
public final class ApkInstaller
{
    public Context context;
    public Activity activity;
    public Handler handler;

    /**
     * Volatile so a write on one thread is seen by others. startUpdate sets it to 5, and
     * ensureInstallPermission opens the settings screen only when it is 5 or 4.
     */
    public volatile int installState = 0;
    public String pendingUrl;
    public String pendingFileName;
    public String pendingCallback;

    /**
     * One runtime permission and the request code passed to ActivityCompat.requestPermissions.
     * granted caches the last result from checkStoragePermissions.
     */
    public final class PermissionRequest
    {
        public String permission;
        public int    requestCode;
        public boolean    granted;

        public PermissionRequest(String permission, String description, int requestCode)
        {
            this.permission = permission;
            this.requestCode = requestCode;
            granted = false;
        }
    };

    public PermissionRequest permissions[] =
    {
        new PermissionRequest(Manifest.permission.WRITE_EXTERNAL_STORAGE,  "WRITE_EXTERNAL_STORAGE", 102),
        new PermissionRequest(Manifest.permission.READ_EXTERNAL_STORAGE,   "READ_EXTERNAL_STORAGE" , 101),
    };
    /**
     * Fixed when the object is built; the loops use this count instead of permissions.length.
     */
    public int permissionCount = permissions.length;

    /***** support singleton pattern *****/
    public static ApkInstaller instance = null;

    /**
     * Synchronized so concurrent first calls build only one instance. After that, the context and
     * handler arguments are ignored and the first ones stay in use.
     */
    public static synchronized ApkInstaller getInstance(Context context, Handler handler)
    {
        if (instance==null)
            instance = new ApkInstaller(context, handler);

        return instance;
    }

    public ApkInstaller(Context context, Handler handler)
    {
        this.context = context;
        // Throws ClassCastException unless context is an Activity, which permission requests and
        // startActivityForResult need.
        activity = (Activity)context;
        this.handler = handler;
    }

    /**
     * Start updating apk from url
     * @param apkUrl  The url of the apk to be updated
     * @param apkFilePath the path to store downloaded apk file
     * @param callback the callback name passed along with the download request
     */
    public void startUpdate(String apkUrl, String apkFilePath, String callback)
    {
        installState = 5;

        // request STORAGE permission first for API level >= 23
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // Runs before the install check so storage is granted first; the saved pending values
            // let the flow be resumed later.
            if (checkStoragePermissions()==false)
            {
                pendingUrl = apkUrl;
                pendingFileName = apkFilePath;
                pendingCallback = callback;

                // ask permission one by one
                for (int i=0; i<permissionCount; i++)
                {
                    PermissionRequest pr = permissions[i];
                    if (pr.granted==false)
                    {
                        // True when the user denied the permission before without choosing not to
                        // be asked again. In that case a dialog explains first, and its listener
                        // receives index i.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, pr.permission))
                        {
                            new AlertDialog.Builder(context).setMessage(context.getString(R.string.request_permission))
                                    .setPositiveButton(context.getString(R.string.ok), new InstallClickListener(this,i)).show();
                        }
                        else
                        {
                            // no explanation needed, we can request the permission
                            ActivityCompat.requestPermissions(activity, new String[]{pr.permission}, pr.requestCode);
                        }
                        return;
                    }
                }
                return;
            }

            // canRequestPackageInstalls exists only from API 26, so the check is guarded by this
            // version test.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                if (ensureInstallPermission()==false)
                {
                    pendingUrl = apkUrl;
                    pendingFileName = apkFilePath;
                    pendingCallback = callback;
                    return;
                }
            }
        }

        requestDownload(apkUrl, apkFilePath, callback);
    }
    
    public final void requestDownload(String apkUrl, String apkFileName, String callback)
    {
    	File apkFile = null;
        // Without mounted external storage no File is made, and the method returns without
        // installing or downloading.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
        	apkFile = new File(apkFileName);
        }

        if ( apkFile==null )
        {
        	Log.v("ROSA_DEBUG", "apk file is null, create File failed, return");
        	return;
        }
    	
    	// An empty URL means install the already downloaded file; if that file does not exist,
    	// nothing happens.
    	if (TextUtils.isEmpty(apkUrl))
    	{
            if (apkFile.exists())
                installApk(context, apkFile);
    	}
    	else
    	{
            // A stale file at the target path is removed so the download starts from an empty
            // file.
            if (apkFile.exists())
                apkFile.delete();

        	// ask the handler to start the download
        	Bundle bundle = new Bundle();
            bundle.putInt("cmd", 2);
            bundle.putString("apk_url", apkUrl);
            bundle.putString("apk_filename", apkFileName);
            bundle.putString("callback", callback);
            bundle.putBoolean("background", false);

            // The bundle is both the message obj (what 5) and its data, so the handler can read it
            // either way.
            Message msg = handler.obtainMessage(5, bundle);
            msg.setData(bundle);
            handler.sendMessage(msg);
    	}
    }

    /**
     * Checks entries in order and stops at the first denied one, returning true only when every
     * entry is granted. Entries after that stop keep their earlier granted value. Example: WRITE
     * granted and READ denied leaves i=1, so the method returns false.
     */
    public final boolean checkStoragePermissions()
    {
        int i;
        for (i=0; i<permissionCount; i++)
        {
            PermissionRequest pr = permissions[i];
            if (ContextCompat.checkSelfPermission(context, pr.permission)!=PackageManager.PERMISSION_GRANTED)
            {
                pr.granted = false;
                break;
            }
            pr.granted = true;
        }

        return i>=permissionCount;
    }

    public final boolean ensureInstallPermission()
    {
        PackageManager pm = context.getPackageManager();
        boolean b = pm.canRequestPackageInstalls();

        if (b)
        {
            return true;
        }

        // ask the user to allow installing unknown apps in settings
        if ( installState==5 || installState==4 )
        {
            Uri packageUri = Uri.parse("package:"+context.getPackageName());
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
            activity.startActivityForResult(intent, 103);
        }
        
        return false;
    }

    public static void installApk(Context context, File file) {
		try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri uritemp;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			{
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				uritemp = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileprovider", file);
				intent.setDataAndType(uritemp, "application/vnd.android.package-archive");
			}
			else
			{
				intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}

			context.startActivity(intent);
		} catch (Exception e) {
			Log.d("ROSA_DEBUG", "Exception: " + e.getMessage() + ", " + e.getStackTrace().toString());
		}
	}
}
