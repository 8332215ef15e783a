/*
 * Asks for write access to external storage as soon as it is constructed. If the permission is
 * already held, the listener is told at once. Otherwise the system prompt is raised with the given
 * request code, after an explanation dialog when the platform says one should be shown. A grant
 * made through the system prompt is not reported here: the activity gets it in its
 * permission-result callback, matched by the request code.
 */
package com.cyvenia.storysaver.core;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import com.cyvenia.storysaver.R;

public class StoragePermissionHelper {
    private PermissionListener listener;
    private int requestCode;
    private Activity activity;

    public StoragePermissionHelper(Activity activity, int requestCode, PermissionListener listener) {
        this.listener = listener;
        this.activity = activity;
        this.requestCode = requestCode;

        // The check runs inside the constructor, so gotPermission can be called before the
        // constructor returns.
        requestStoragePermission(activity);
    }

    private void requestStoragePermission(Activity context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            StoryUtils.log("permission Granted");
            listener.gotPermission();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getString(R.string.permission_explain_title));
            builder.setMessage(context.getString(R.string.permission_explain));
            builder.setPositiveButton(context.getString(android.R.string.ok), (dialog, which) -> onRationaleConfirmed(context, dialog, which));
            // Cancel only closes the dialog: no request is made and the listener is not called.
            builder.setNegativeButton(context.getString(android.R.string.cancel), null);
            builder.create().show();

        } else {
            ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
    }

    /**
     * Raises the same request as the plain branch, with the same request code.
     */
    private void onRationaleConfirmed(Activity context, DialogInterface dialog, int which) {
        ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);

    }
    public interface PermissionListener {
        void gotPermission();
    }
}
