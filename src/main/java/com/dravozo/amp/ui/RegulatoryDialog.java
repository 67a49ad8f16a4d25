/*
 * Shows a raw text resource in a scrolling dialog with a single Done button, replacing two
 * placeholders with regulatory ids chosen by model. The text is loaded once, in the constructor,
 * before the view is attached.
 */
package com.dravozo.amp.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.widget.ScrollView;

import com.dravozo.amp.R;
import com.dravozo.amp.databinding.AcknowledgementsDialogBinding;

import java.io.IOException;
import java.io.InputStream;

public class RegulatoryDialog  {
    private AlertDialog dialog;
    private Activity activity;
    private int resId;
    private AcknowledgementsDialogBinding binding;
    private int model;

    RegulatoryDialog(Activity act, int resourceId, int model) {
        this.model=model;
        resId=resourceId;
        activity = act;
        dialog = new AlertDialog.Builder(activity).create();
        // The empty listener is enough, since AlertDialog dismisses itself after any of its
        // buttons is clicked.
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, act.getString(R.string.done), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        binding=AcknowledgementsDialogBinding.inflate(act.getLayoutInflater());
        ScrollView view =binding.getRoot();
        loadRegulatoryText();
        dialog.setView(view);
    }

    private void loadRegulatoryText() {
        String regulatory = "";

        try {
            Resources resources = this.activity.getResources();
            InputStream is = resources.openRawResource(resId);
            // The buffer is sized from available() and filled by one read call, then decoded with
            // the platform default charset.
            byte[] buffer = new byte[is.available()];

            is.read(buffer);
            is.close();
            regulatory = new String(buffer);
            // Only model 42 picks the rn42 strings; any other value, including the 0 passed for
            // disclaimer and licenses, picks rn4870.
            String fccId = model==42 ?activity.getString(R.string.rn42_regulatory_fcc ): activity.getString(R.string.rn4870_regulatory_fcc);
            String icId = model==42 ?activity.getString(R.string.rn42_regulatory_ic ): activity.getString(R.string.rn4870_regulatory_ic);
            regulatory = regulatory.replace("{FCCID}", fccId);
            regulatory = regulatory.replace("{ICID}", icId);

        } catch (IOException e) {
        }

        // After an IOException regulatory is still empty, so the dialog shows no text.
        binding.acknowledgements.setText(regulatory);
}

    void show() {
        dialog.show();
    }
}
