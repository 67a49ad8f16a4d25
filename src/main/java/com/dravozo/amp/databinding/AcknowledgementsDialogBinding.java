/*
 * Inflates the acknowledgements dialog layout and wraps its ScrollView root and single text view
 * in one object. Both inflate overloads end in bind, which looks the text view up by id and throws
 * if it is absent, so a returned object never holds a null view.
 */
package com.dravozo.amp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dravozo.amp.R;

public final class AcknowledgementsDialogBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView acknowledgements;

  private AcknowledgementsDialogBinding(@NonNull ScrollView rootView,
      @NonNull TextView acknowledgements) {
    this.rootView = rootView;
    this.acknowledgements = acknowledgements;
  }

  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static AcknowledgementsDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AcknowledgementsDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout parameters suited to it;
    // attaching is done separately below.
    View root = inflater.inflate(R.layout.acknowledgements_dialog, parent, false);
    if (attachToParent) {
      // With attachToParent true the parent must be non-null, or this call throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AcknowledgementsDialogBinding bind(@NonNull View rootView) {
    // The id of each lookup is kept so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.acknowledgements;
      TextView acknowledgements = rootView.findViewById(id);
      if (acknowledgements == null) {
        break missingId;
      }

      // The root must itself be a ScrollView; any other root type fails this cast with
      // ClassCastException.
      return new AcknowledgementsDialogBinding((ScrollView) rootView, acknowledgements);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
