/*
 * Binds the transkey_main layout to a set of typed fields without data binding. inflate creates
 * the tree, and bind resolves every required view by id in a fixed order before building the
 * immutable holder. The navigation bar is an included layout, so bind wraps its root in
 * NavibarNextPrevBinding and stores that binding rather than the raw view. The first id not found
 * ends the lookups and becomes a NullPointerException carrying the resource name, with no
 * TranskeyMainBinding returned. The root RelativeLayout is kept as both rootView and
 * transkeyLayout.
 */
package lina.channel.ldc.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import lina.channel.ldc.app.R;
import lina.channel.ldc.app.XorStringDecoderB;

public final class TranskeyMainBinding implements ViewBinding {
  /**
   * Returned by getRoot; the same object is also exposed as transkeyLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageButton cancelButton;

  @NonNull
  public final ImageButton clearAllButton;

  @NonNull
  public final ImageButton doneButton;

  @NonNull
  public final RelativeLayout editContainer;

  @NonNull
  public final RelativeLayout editLayout;

  @NonNull
  public final RelativeLayout editZoomLayout;

  @NonNull
  public final EditText entryField;

  @NonNull
  public final RelativeLayout keyZoomLayout;

  @NonNull
  public final LinearLayout keyLayout;

  @NonNull
  public final FrameLayout keypadContainer;

  /**
   * Holds the binding of the included navigation bar layout, not the included view itself.
   */
  @NonNull
  public final NavibarNextPrevBinding keypadNaviBar;

  @NonNull
  public final HorizontalScrollView keyScrollView;

  @NonNull
  public final TextView labelText;

  @NonNull
  public final TextView labelInfoMessage;

  @NonNull
  public final TextView labelNoticeMessage;

  /**
   * Same object as the root view, not a child looked up by id.
   */
  @NonNull
  public final RelativeLayout transkeyLayout;

  @NonNull
  public final TextView titleLabel;

  @NonNull
  public final ImageView transkeyTitle;

  @NonNull
  public final FrameLayout transkeyTitleFrame;

  private TranskeyMainBinding(@NonNull RelativeLayout rootView, @NonNull ImageButton cancelButton,
      @NonNull ImageButton clearAllButton, @NonNull ImageButton doneButton,
      @NonNull RelativeLayout editContainer, @NonNull RelativeLayout editLayout,
      @NonNull RelativeLayout editZoomLayout, @NonNull EditText entryField,
      @NonNull RelativeLayout keyZoomLayout, @NonNull LinearLayout keyLayout,
      @NonNull FrameLayout keypadContainer, @NonNull NavibarNextPrevBinding keypadNaviBar,
      @NonNull HorizontalScrollView keyScrollView, @NonNull TextView labelText,
      @NonNull TextView labelInfoMessage, @NonNull TextView labelNoticeMessage,
      @NonNull RelativeLayout transkeyLayout, @NonNull TextView titleLabel,
      @NonNull ImageView transkeyTitle, @NonNull FrameLayout transkeyTitleFrame) {
    this.rootView = rootView;
    this.cancelButton = cancelButton;
    this.clearAllButton = clearAllButton;
    this.doneButton = doneButton;
    this.editContainer = editContainer;
    this.editLayout = editLayout;
    this.editZoomLayout = editZoomLayout;
    this.entryField = entryField;
    this.keyZoomLayout = keyZoomLayout;
    this.keyLayout = keyLayout;
    this.keypadContainer = keypadContainer;
    this.keypadNaviBar = keypadNaviBar;
    this.keyScrollView = keyScrollView;
    this.labelText = labelText;
    this.labelInfoMessage = labelInfoMessage;
    this.labelNoticeMessage = labelNoticeMessage;
    this.transkeyLayout = transkeyLayout;
    this.titleLabel = titleLabel;
    this.transkeyTitle = transkeyTitle;
    this.transkeyTitleFrame = transkeyTitleFrame;
  }

  /**
   * Satisfies the ViewBinding contract by returning the inflated RelativeLayout root.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TranskeyMainBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent, so the root is inflated detached and without parent layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TranskeyMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach false lets its layout parameters apply while the attach step
    // below stays explicit; parent must be non-null if attachToParent is true.
    View root = inflater.inflate(R.layout.transkey_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TranskeyMainBinding bind(@NonNull View rootView) {
    // Updated before each lookup, so after a break it names the view that was not found.
    int id;
    // Each break exits this block on the first missing view; only a run where every view is
    // present reaches the constructor call.
    missingId: {
      // Lookups follow field order, but ids differ from field names, for example cancelButton uses
      // R.id.cancel and entryField uses R.id.entry.
      id = R.id.cancel;
      ImageButton cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.clearall;
      ImageButton clearAllButton = ViewBindings.findChildViewById(rootView, id);
      if (clearAllButton == null) {
        break missingId;
      }

      id = R.id.done;
      ImageButton doneButton = ViewBindings.findChildViewById(rootView, id);
      if (doneButton == null) {
        break missingId;
      }

      id = R.id.editContainer;
      RelativeLayout editContainer = ViewBindings.findChildViewById(rootView, id);
      if (editContainer == null) {
        break missingId;
      }

      id = R.id.editlayout;
      RelativeLayout editLayout = ViewBindings.findChildViewById(rootView, id);
      if (editLayout == null) {
        break missingId;
      }

      id = R.id.editzoomlayoutC;
      RelativeLayout editZoomLayout = ViewBindings.findChildViewById(rootView, id);
      if (editZoomLayout == null) {
        break missingId;
      }

      id = R.id.entry;
      EditText entryField = ViewBindings.findChildViewById(rootView, id);
      if (entryField == null) {
        break missingId;
      }

      id = R.id.keyZoom;
      RelativeLayout keyZoomLayout = ViewBindings.findChildViewById(rootView, id);
      if (keyZoomLayout == null) {
        break missingId;
      }

      id = R.id.keylayout;
      LinearLayout keyLayout = ViewBindings.findChildViewById(rootView, id);
      if (keyLayout == null) {
        break missingId;
      }

      id = R.id.keypadContainer;
      FrameLayout keypadContainer = ViewBindings.findChildViewById(rootView, id);
      if (keypadContainer == null) {
        break missingId;
      }

      id = R.id.keypadNaviBar;
      View keypadNaviBar = ViewBindings.findChildViewById(rootView, id);
      if (keypadNaviBar == null) {
        break missingId;
      }
      // The include is bound right after its root is found, so any failure from
      // NavibarNextPrevBinding.bind surfaces before keyscroll is looked up.
      NavibarNextPrevBinding binding_keypadNaviBar = NavibarNextPrevBinding.bind(keypadNaviBar);

      id = R.id.keyscroll;
      HorizontalScrollView keyScrollView = ViewBindings.findChildViewById(rootView, id);
      if (keyScrollView == null) {
        break missingId;
      }

      id = R.id.label;
      TextView labelText = ViewBindings.findChildViewById(rootView, id);
      if (labelText == null) {
        break missingId;
      }

      id = R.id.label_info_message;
      TextView labelInfoMessage = ViewBindings.findChildViewById(rootView, id);
      if (labelInfoMessage == null) {
        break missingId;
      }

      id = R.id.label_notice_message;
      TextView labelNoticeMessage = ViewBindings.findChildViewById(rootView, id);
      if (labelNoticeMessage == null) {
        break missingId;
      }

      // The cast comes after the label lookups, so a view missing among the earlier ids is
      // reported before a root of the wrong type fails with ClassCastException.
      RelativeLayout transkeyLayout = (RelativeLayout) rootView;

      id = R.id.titleLabel;
      TextView titleLabel = ViewBindings.findChildViewById(rootView, id);
      if (titleLabel == null) {
        break missingId;
      }

      id = R.id.transkeyTitle;
      ImageView transkeyTitle = ViewBindings.findChildViewById(rootView, id);
      if (transkeyTitle == null) {
        break missingId;
      }

      id = R.id.transkeyTitleFrame;
      FrameLayout transkeyTitleFrame = ViewBindings.findChildViewById(rootView, id);
      if (transkeyTitleFrame == null) {
        break missingId;
      }

      // rootView and transkeyLayout receive the same RelativeLayout.
      return new TranskeyMainBinding((RelativeLayout) rootView, cancelButton, clearAllButton,
          doneButton, editContainer, editLayout, editZoomLayout, entryField, keyZoomLayout,
          keyLayout, keypadContainer, binding_keypadNaviBar, keyScrollView, labelText,
          labelInfoMessage, labelNoticeMessage, transkeyLayout, titleLabel, transkeyTitle,
          transkeyTitleFrame);
    }
    // Example: if the layout lacks the done button, id equals R.id.done here and getResourceName
    // returns that id's full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    // The message joins the text from XorStringDecoderB.decodeString with the resource name; the
    // exception type is NullPointerException whichever view is missing.
    throw new NullPointerException(XorStringDecoderB.decodeString("").concat(missingId));
  }
}
