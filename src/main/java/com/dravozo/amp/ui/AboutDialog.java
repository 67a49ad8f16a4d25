/*
 * Builds an About dialog from an inflated layout. Three links each open a RegulatoryDialog on a
 * raw text resource, and only the regulatory link passes the model on, while disclaimer and
 * licenses pass 0. A version line combines the package's version name and code with three strings
 * from the caller. Two regulatory text views are filled according to the model number.
 */
package com.dravozo.amp.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.widget.LinearLayout;

import com.dravozo.amp.R;
import com.dravozo.amp.databinding.InfoDialogBinding;

public class AboutDialog {
    private AlertDialog dialog;
    private InfoDialogBinding binding;
    private Activity activity;
    private int model;

    AboutDialog(Activity act, String left, String right, String middle, int model) {
       this.model=model;
        activity = act;
        dialog = new AlertDialog.Builder(activity).create();
        binding=InfoDialogBinding.inflate(act.getLayoutInflater());
        LinearLayout layout =binding.getRoot();
        binding.regulatoryLink.setOnClickListener(v->{

            // show the dialog
            RegulatoryDialog dialog = new RegulatoryDialog(activity, R.raw.regulatory,model);
            dialog.show();
        });
        binding.disclaimerLink.setOnClickListener(v->{
            // show the dialog
            RegulatoryDialog dialog = new RegulatoryDialog(activity, R.raw.disclaimer,0);
            dialog.show();
        });
        binding.licensesLink.setOnClickListener(v->{
            // show the dialog
            RegulatoryDialog dialog = new RegulatoryDialog(activity, R.raw.licenses,0);
            dialog.show();
        });
        // If the package lookup throws NameNotFoundException, these defaults remain, so the
        // version line shows an empty name and code 0.
        String app_ver="";
        int app_versionCode=0;
        try {
            app_ver = act.getPackageManager().getPackageInfo(act.getPackageName(), 0).versionName;
            app_versionCode = act.getPackageManager().getPackageInfo(act.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        binding.version.setText( act.getString(R.string.version_string , app_ver, Integer.toString(app_versionCode), left,right,middle));
        // Both fields are cleared first, so any model other than 42 or 4870 shows blank FCC and IC
        // lines. Model 42 picks the rn42 strings and 4870 picks the rn4870 strings.
        binding.regulatoryFcc.setText("");
        if(model==42) binding.regulatoryFcc.setText(R.string.rn42_regulatory_fcc);
        if(model==4870) binding.regulatoryFcc.setText(R.string.rn4870_regulatory_fcc);

        binding.regulatoryIc.setText("");
        if(model==42) binding.regulatoryIc.setText(R.string.rn42_regulatory_ic);
        if(model==4870) binding.regulatoryIc.setText(R.string.rn4870_regulatory_ic);
        dialog.setView(layout);
    }

    void show() {
        dialog.show();
    }

}
