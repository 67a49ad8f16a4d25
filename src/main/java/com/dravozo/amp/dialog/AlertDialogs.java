/*
 * Builds and shows AppCompat alert dialogs on a given context. It offers a cancelable two-button
 * confirmation and a non-cancelable single OK alert, and the untitled alert passes a null title to
 * the titled one.
 */
package com.dravozo.amp.dialog;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

public class AlertDialogs {

    /**
     * The title argument becomes the dialog message and body becomes the positive button label. oc
     * runs on the positive button, the negative button only cancels, and back or outside taps also
     * cancel.
     */
    static public void showConfirmDialog(Context c, final String title, final String body, String cancelMsg, DialogInterface.OnClickListener oc)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(c);
        builder.setMessage(title)
                .setCancelable(true)
                .setPositiveButton(body, oc)
                .setNegativeButton(cancelMsg, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    static public AlertDialog showAlert(Context c, final String body, DialogInterface.OnClickListener oc) {
        return showTitledAlert(c, null, body, oc);
    }

    static public AlertDialog showTitledAlert(Context c, final String title, final String body, DialogInterface.OnClickListener oc)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(c);
        // setCancelable(false) leaves OK as the only way to close the dialog, so oc is the one
        // exit path. The returned dialog lets a caller such as MainActivity cancel it later.
        builder.setMessage(body).setTitle(title)
                .setCancelable(false)
                .setPositiveButton("OK", oc);
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

}
