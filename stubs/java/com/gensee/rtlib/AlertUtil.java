// Stand-in for the Gensee live-class SDK's AlertUtil: toasts and message dialogs.
package com.gensee.rtlib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

public class AlertUtil {

    public static void toast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /** A message dialog with an OK button, and a cancel button when cancelListener is given. */
    public static void showDialog(Context context, String msg, DialogInterface.OnClickListener okListener,
                                  DialogInterface.OnClickListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, okListener);
        if (cancelListener != null) {
            builder.setNegativeButton(android.R.string.cancel, cancelListener);
        }
        builder.show();
    }
}
