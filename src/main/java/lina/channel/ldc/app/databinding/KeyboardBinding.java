/*
 * Binds a keyboard layout whose root RelativeLayout holds an input area, a nested edit box, a
 * keypad balloon and a FrameLayout keypad container. The edit box is an included layout, so bind
 * finds its root view and hands it to EditboxBinding.bind. Callers then reach editBox.editText and
 * the other edit-box views through this one object. Inflation follows the same inflate-then-bind
 * path as the other bindings.
 */
package lina.channel.ldc.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import lina.channel.ldc.app.R;
import lina.channel.ldc.app.XorStringDecoderB;

public final class KeyboardBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout inputLayout;

  /**
   * A nested binding rather than a view; its getRoot returns the inputlayout_edit view found in
   * bind.
   */
  @NonNull
  public final EditboxBinding editBox;

  @NonNull
  public final RelativeLayout keypadBalloon;

  @NonNull
  public final FrameLayout keypadContainer;

  private KeyboardBinding(@NonNull RelativeLayout rootView, @NonNull RelativeLayout inputLayout,
      @NonNull EditboxBinding editBox, @NonNull RelativeLayout keypadBalloon,
      @NonNull FrameLayout keypadContainer) {
    this.rootView = rootView;
    this.inputLayout = inputLayout;
    this.editBox = editBox;
    this.keypadBalloon = keypadBalloon;
    this.keypadContainer = keypadContainer;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static KeyboardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static KeyboardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is added to parent by hand only when attachToParent is true, which needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.view_keyboard, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static KeyboardBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.inputlayout01;
      RelativeLayout inputLayout = ViewBindings.findChildViewById(rootView, id);
      if (inputLayout == null) {
        break missingId;
      }

      id = R.id.inputlayout_edit;
      View inputlayoutEdit = ViewBindings.findChildViewById(rootView, id);
      if (inputlayoutEdit == null) {
        break missingId;
      }
      // EditboxBinding.bind checks the children of the included edit box. If one is missing, that
      // method throws with its own id, before the keypad views below are looked up.
      EditboxBinding binding_inputlayoutEdit = EditboxBinding.bind(inputlayoutEdit);

      id = R.id.keypadBallon;
      RelativeLayout keypadBalloon = ViewBindings.findChildViewById(rootView, id);
      if (keypadBalloon == null) {
        break missingId;
      }

      id = R.id.keypadContainer;
      FrameLayout keypadContainer = ViewBindings.findChildViewById(rootView, id);
      if (keypadContainer == null) {
        break missingId;
      }

      return new KeyboardBinding((RelativeLayout) rootView, inputLayout, binding_inputlayoutEdit,
          keypadBalloon, keypadContainer);
    }
    // The id reported is the last one assigned before the break. A missing inputlayout_edit root
    // is named here, but a missing view inside it never reaches this line.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException(XorStringDecoderB.decodeString("")
          .concat(missingId));
  }
}
