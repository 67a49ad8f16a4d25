/*
 * Inflates the main screen layout and captures its views as public final fields of one object,
 * with the RelativeLayout root kept behind getRoot. inflate creates the view tree and hands its
 * root to bind. bind resolves every view by id in a fixed order and either builds the object or
 * throws, naming the first id it could not find. Callers then keep the object and reach each view
 * through its field instead of repeating lookups.
 */
package com.dravozo.amp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dravozo.amp.R;

public final class ActivityMainBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Typed as plain View, so only View methods are available here without a cast; btnIncreasePsi
   * below is typed the same way.
   */
  @NonNull
  public final View btnDecreasePsi;

  @NonNull
  public final View btnIncreasePsi;

  @NonNull
  public final ImageView ivBluetooth;

  @NonNull
  public final ImageView ivBrandingBottom;

  @NonNull
  public final ImageView ivBrandingTop;

  @NonNull
  public final ImageView ivControl;

  @NonNull
  public final ImageView ivControlDown;

  @NonNull
  public final ImageView ivControlUp;

  @NonNull
  public final ImageView ivControlPressed;

  @NonNull
  public final ImageView ivInfo;

  @NonNull
  public final LinearLayout llBottomText;

  @NonNull
  public final LinearLayout llLowerGroup;

  @NonNull
  public final LinearLayout llUpperGroup;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RadioButton rbBoth;

  @NonNull
  public final RadioButton rbLeftOnly;

  @NonNull
  public final RadioButton rbPreset1;

  @NonNull
  public final RadioButton rbPreset2;

  @NonNull
  public final RadioButton rbPreset3;

  @NonNull
  public final RadioButton rbRightOnly;

  @NonNull
  public final RadioGroup rgBottomControls;

  @NonNull
  public final RadioGroup rgPresets;

  @NonNull
  public final RelativeLayout rlLeftPsi;

  @NonNull
  public final RelativeLayout rlMainButtons;

  /**
   * The field type is LinearLayout, and bind assigns the rl_middle_group lookup to that type, so
   * that element must be a LinearLayout or binding fails with ClassCastException.
   */
  @NonNull
  public final LinearLayout rlMiddleGroup;

  @NonNull
  public final RelativeLayout rlRightPsi;

  @NonNull
  public final TextView tvLeftPsi;

  @NonNull
  public final TextView tvLeftPsiLabel;

  @NonNull
  public final TextView tvMidCurrent;

  @NonNull
  public final TextView tvMidPsi;

  @NonNull
  public final TextView tvRightPsi;

  @NonNull
  public final TextView tvRightPsiLabel;

  @NonNull
  public final TextView tvUpperPresets;

  /**
   * Private, so instances come only from bind. Many parameters share a type and are matched purely
   * by position, so an argument swapped in the call from bind still compiles but wires a field to
   * the wrong view.
   */
  private ActivityMainBinding(@NonNull RelativeLayout rootView, @NonNull View btnDecreasePsi,
      @NonNull View btnIncreasePsi, @NonNull ImageView ivBluetooth,
      @NonNull ImageView ivBrandingBottom, @NonNull ImageView ivBrandingTop,
      @NonNull ImageView ivControl, @NonNull ImageView ivControlDown,
      @NonNull ImageView ivControlUp, @NonNull ImageView ivControlPressed,
      @NonNull ImageView ivInfo,
      @NonNull LinearLayout llBottomText, @NonNull LinearLayout llLowerGroup,
      @NonNull LinearLayout llUpperGroup, @NonNull ProgressBar progressBar,
      @NonNull RadioButton rbBoth, @NonNull RadioButton rbLeftOnly, @NonNull RadioButton rbPreset1,
      @NonNull RadioButton rbPreset2, @NonNull RadioButton rbPreset3,
      @NonNull RadioButton rbRightOnly, @NonNull RadioGroup rgBottomControls,
      @NonNull RadioGroup rgPresets, @NonNull RelativeLayout rlLeftPsi,
      @NonNull RelativeLayout rlMainButtons, @NonNull LinearLayout rlMiddleGroup,
      @NonNull RelativeLayout rlRightPsi, @NonNull TextView tvLeftPsi,
      @NonNull TextView tvLeftPsiLabel, @NonNull TextView tvMidCurrent, @NonNull TextView tvMidPsi,
      @NonNull TextView tvRightPsi, @NonNull TextView tvRightPsiLabel,
      @NonNull TextView tvUpperPresets) {
    this.rootView = rootView;
    this.btnDecreasePsi = btnDecreasePsi;
    this.btnIncreasePsi = btnIncreasePsi;
    this.ivBluetooth = ivBluetooth;
    this.ivBrandingBottom = ivBrandingBottom;
    this.ivBrandingTop = ivBrandingTop;
    this.ivControl = ivControl;
    this.ivControlDown = ivControlDown;
    this.ivControlUp = ivControlUp;
    this.ivControlPressed = ivControlPressed;
    this.ivInfo = ivInfo;
    this.llBottomText = llBottomText;
    this.llLowerGroup = llLowerGroup;
    this.llUpperGroup = llUpperGroup;
    this.progressBar = progressBar;
    this.rbBoth = rbBoth;
    this.rbLeftOnly = rbLeftOnly;
    this.rbPreset1 = rbPreset1;
    this.rbPreset2 = rbPreset2;
    this.rbPreset3 = rbPreset3;
    this.rbRightOnly = rbRightOnly;
    this.rgBottomControls = rgBottomControls;
    this.rgPresets = rgPresets;
    this.rlLeftPsi = rlLeftPsi;
    this.rlMainButtons = rlMainButtons;
    this.rlMiddleGroup = rlMiddleGroup;
    this.rlRightPsi = rlRightPsi;
    this.tvLeftPsi = tvLeftPsi;
    this.tvLeftPsiLabel = tvLeftPsiLabel;
    this.tvMidCurrent = tvMidCurrent;
    this.tvMidPsi = tvMidPsi;
    this.tvRightPsi = tvRightPsi;
    this.tvRightPsiLabel = tvRightPsiLabel;
    this.tvUpperPresets = tvUpperPresets;
  }

  /**
   * Returns the view bind received, cast to RelativeLayout; every field was found by searching
   * from this view.
   */
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout parameters from a container and is not
   * attached anywhere.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater create layout parameters for that
    // parent while leaving attachment to the step below.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // Throws NullPointerException when attachToParent is true and parent is null.
      parent.addView(root);
    }
    // The root is attached before bind runs, so if an id is missing the exception is thrown after
    // the view has already been added to the parent.
    return bind(root);
  }

  /**
   * Also usable on a view tree inflated elsewhere from the same layout. Each lookup assigns id
   * first, so when a lookup returns null the break leaves the labeled block with id naming that
   * view, and no later lookup is tried.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The id of each lookup is kept so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.btn_decrease_psi;
      // findViewById searches rootView and its descendants and returns null when no view carries
      // the id.
      View btnDecreasePsi = rootView.findViewById(id);
      if (btnDecreasePsi == null) {
        break missingId;
      }

      id = R.id.btn_increase_psi;
      View btnIncreasePsi = rootView.findViewById(id);
      if (btnIncreasePsi == null) {
        break missingId;
      }

      id = R.id.iv_bluetooth;
      // The result is cast to the declared type on assignment, so a view with this id but another
      // class throws ClassCastException here rather than taking the missing-id path.
      ImageView ivBluetooth = rootView.findViewById(id);
      if (ivBluetooth == null) {
        break missingId;
      }

      id = R.id.iv_branding_bottom;
      ImageView ivBrandingBottom = rootView.findViewById(id);
      if (ivBrandingBottom == null) {
        break missingId;
      }

      id = R.id.iv_branding_top;
      ImageView ivBrandingTop = rootView.findViewById(id);
      if (ivBrandingTop == null) {
        break missingId;
      }

      id = R.id.iv_control;
      ImageView ivControl = rootView.findViewById(id);
      if (ivControl == null) {
        break missingId;
      }

      id = R.id.iv_control_down;
      ImageView ivControlDown = rootView.findViewById(id);
      if (ivControlDown == null) {
        break missingId;
      }

      id = R.id.iv_control_up;
      ImageView ivControlUp = rootView.findViewById(id);
      if (ivControlUp == null) {
        break missingId;
      }

      id = R.id.iv_control_pressed;
      ImageView ivControlPressed = rootView.findViewById(id);
      if (ivControlPressed == null) {
        break missingId;
      }

      id = R.id.iv_info;
      ImageView ivInfo = rootView.findViewById(id);
      if (ivInfo == null) {
        break missingId;
      }

      id = R.id.ll_bottom_text;
      LinearLayout llBottomText = rootView.findViewById(id);
      if (llBottomText == null) {
        break missingId;
      }

      id = R.id.ll_lower_group;
      LinearLayout llLowerGroup = rootView.findViewById(id);
      if (llLowerGroup == null) {
        break missingId;
      }

      id = R.id.ll_upper_group;
      LinearLayout llUpperGroup = rootView.findViewById(id);
      if (llUpperGroup == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = rootView.findViewById(id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.rb_both;
      RadioButton rbBoth = rootView.findViewById(id);
      if (rbBoth == null) {
        break missingId;
      }

      id = R.id.rb_left_only;
      RadioButton rbLeftOnly = rootView.findViewById(id);
      if (rbLeftOnly == null) {
        break missingId;
      }

      id = R.id.rb_preset1;
      RadioButton rbPreset1 = rootView.findViewById(id);
      // For example, if rb_preset1 is absent, the sixteen lookups before it succeed, this break
      // fires with id equal to R.id.rb_preset1, and the exception message ends with that id's
      // resource name.
      if (rbPreset1 == null) {
        break missingId;
      }

      id = R.id.rb_preset2;
      RadioButton rbPreset2 = rootView.findViewById(id);
      if (rbPreset2 == null) {
        break missingId;
      }

      id = R.id.rb_preset3;
      RadioButton rbPreset3 = rootView.findViewById(id);
      if (rbPreset3 == null) {
        break missingId;
      }

      id = R.id.rb_right_only;
      RadioButton rbRightOnly = rootView.findViewById(id);
      if (rbRightOnly == null) {
        break missingId;
      }

      id = R.id.rg_bottom_controls;
      // The two RadioGroups are bound as separate fields, independent of the RadioButtons found
      // before them.
      RadioGroup rgBottomControls = rootView.findViewById(id);
      if (rgBottomControls == null) {
        break missingId;
      }

      id = R.id.rg_presets;
      RadioGroup rgPresets = rootView.findViewById(id);
      if (rgPresets == null) {
        break missingId;
      }

      id = R.id.rl_left_psi;
      RelativeLayout rlLeftPsi = rootView.findViewById(id);
      if (rlLeftPsi == null) {
        break missingId;
      }

      id = R.id.rl_main_buttons;
      RelativeLayout rlMainButtons = rootView.findViewById(id);
      if (rlMainButtons == null) {
        break missingId;
      }

      id = R.id.rl_middle_group;
      LinearLayout rlMiddleGroup = rootView.findViewById(id);
      if (rlMiddleGroup == null) {
        break missingId;
      }

      id = R.id.rl_right_psi;
      RelativeLayout rlRightPsi = rootView.findViewById(id);
      if (rlRightPsi == null) {
        break missingId;
      }

      id = R.id.tv_left_psi;
      TextView tvLeftPsi = rootView.findViewById(id);
      if (tvLeftPsi == null) {
        break missingId;
      }

      id = R.id.tv_left_psi_label;
      TextView tvLeftPsiLabel = rootView.findViewById(id);
      if (tvLeftPsiLabel == null) {
        break missingId;
      }

      id = R.id.tv_mid_current;
      TextView tvMidCurrent = rootView.findViewById(id);
      if (tvMidCurrent == null) {
        break missingId;
      }

      id = R.id.tv_mid_psi;
      TextView tvMidPsi = rootView.findViewById(id);
      if (tvMidPsi == null) {
        break missingId;
      }

      id = R.id.tv_right_psi;
      TextView tvRightPsi = rootView.findViewById(id);
      if (tvRightPsi == null) {
        break missingId;
      }

      id = R.id.tv_right_psi_label;
      TextView tvRightPsiLabel = rootView.findViewById(id);
      if (tvRightPsiLabel == null) {
        break missingId;
      }

      id = R.id.tv_upper_presets;
      TextView tvUpperPresets = rootView.findViewById(id);
      if (tvUpperPresets == null) {
        break missingId;
      }

      // Reached only when all thirty-three lookups succeeded. The root must be a RelativeLayout,
      // or this cast throws ClassCastException.
      return new ActivityMainBinding((RelativeLayout) rootView, btnDecreasePsi, btnIncreasePsi,
          ivBluetooth, ivBrandingBottom, ivBrandingTop, ivControl, ivControlDown, ivControlUp,
          ivControlPressed, ivInfo, llBottomText, llLowerGroup, llUpperGroup, progressBar, rbBoth, rbLeftOnly,
          rbPreset1, rbPreset2, rbPreset3, rbRightOnly, rgBottomControls, rgPresets, rlLeftPsi,
          rlMainButtons, rlMiddleGroup, rlRightPsi, tvLeftPsi, tvLeftPsiLabel, tvMidCurrent,
          tvMidPsi, tvRightPsi, tvRightPsiLabel, tvUpperPresets);
    }
    // getResourceName turns the numeric id into its full name in package:type/entry form, so the
    // message identifies the view in the layout.
    String missingId = rootView.getResources().getResourceName(id);
    // Binding fails as a whole: no partially filled object is ever returned when a view is
    // missing.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
