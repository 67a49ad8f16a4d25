/*
 * Inflates the info dialog layout and binds its LinearLayout root and six text views into one
 * object. inflate produces the view tree and calls bind, which finds each view by id and throws,
 * naming the id, at the first one missing.
 */
package com.dravozo.amp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dravozo.amp.R;

public final class InfoDialogBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Field names drop the tv_ prefix of the ids bind uses; for example, disclaimerLink comes from
   * tv_disclaimer_link.
   */
  @NonNull
  public final TextView disclaimerLink;

  @NonNull
  public final TextView licensesLink;

  @NonNull
  public final TextView regulatoryFcc;

  @NonNull
  public final TextView regulatoryIc;

  @NonNull
  public final TextView regulatoryLink;

  @NonNull
  public final TextView version;

  private InfoDialogBinding(@NonNull LinearLayout rootView, @NonNull TextView disclaimerLink,
      @NonNull TextView licensesLink, @NonNull TextView regulatoryFcc,
      @NonNull TextView regulatoryIc, @NonNull TextView regulatoryLink, @NonNull TextView version) {
    this.rootView = rootView;
    this.disclaimerLink = disclaimerLink;
    this.licensesLink = licensesLink;
    this.regulatoryFcc = regulatoryFcc;
    this.regulatoryIc = regulatoryIc;
    this.regulatoryLink = regulatoryLink;
    this.version = version;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static InfoDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static InfoDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters here. Attaching happens on the next lines, and a
    // true attachToParent with a null parent throws NullPointerException.
    View root = inflater.inflate(R.layout.info_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run in the order below and stop at the first null, so only the first missing view is
   * reported even when several are absent.
   */
  @NonNull
  public static InfoDialogBinding bind(@NonNull View rootView) {
    // The id of each lookup is kept so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.tv_disclaimer_link;
      // A view with this id that is not a TextView throws ClassCastException on this assignment
      // instead of taking the missing-id path.
      TextView disclaimerLink = rootView.findViewById(id);
      if (disclaimerLink == null) {
        break missingId;
      }

      id = R.id.tv_licenses_link;
      TextView licensesLink = rootView.findViewById(id);
      if (licensesLink == null) {
        break missingId;
      }

      id = R.id.tv_regulatory_fcc;
      TextView regulatoryFcc = rootView.findViewById(id);
      if (regulatoryFcc == null) {
        break missingId;
      }

      id = R.id.tv_regulatory_ic;
      TextView regulatoryIc = rootView.findViewById(id);
      if (regulatoryIc == null) {
        break missingId;
      }

      id = R.id.tv_regulatory_link;
      TextView regulatoryLink = rootView.findViewById(id);
      if (regulatoryLink == null) {
        break missingId;
      }

      id = R.id.tv_version;
      TextView version = rootView.findViewById(id);
      if (version == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new InfoDialogBinding((LinearLayout) rootView, disclaimerLink, licensesLink,
          regulatoryFcc, regulatoryIc, regulatoryLink, version);
    }
    // id still holds the value from the failed lookup, so the message names that view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
