/*
 * Binds the transkey_keypad layout, whose root is a RelativeLayout holding five LinearLayout rows,
 * without data binding. inflate builds the view tree and hands it to bind, which looks up each row
 * by id in order and stops at the first one absent. The result keeps the root twice, as rootView
 * for getRoot and as transkeyLayout.
 */
package lina.channel.ldc.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import lina.channel.ldc.app.R;
import lina.channel.ldc.app.XorStringDecoderA;

public final class TranskeyKeypadBinding implements ViewBinding {
  /**
   * Same object as transkeyLayout; getRoot returns it.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout transkeyLayout;

  @NonNull
  public final LinearLayout transKeypadRow1;

  @NonNull
  public final LinearLayout transKeypadRow2;

  @NonNull
  public final LinearLayout transKeypadRow3;

  @NonNull
  public final LinearLayout transKeypadRow4;

  @NonNull
  public final LinearLayout transKeypadRow5;

  private TranskeyKeypadBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout transkeyLayout, @NonNull LinearLayout transKeypadRow1,
      @NonNull LinearLayout transKeypadRow2, @NonNull LinearLayout transKeypadRow3,
      @NonNull LinearLayout transKeypadRow4, @NonNull LinearLayout transKeypadRow5) {
    this.rootView = rootView;
    this.transkeyLayout = transkeyLayout;
    this.transKeypadRow1 = transKeypadRow1;
    this.transKeypadRow2 = transKeypadRow2;
    this.transKeypadRow3 = transKeypadRow3;
    this.transKeypadRow4 = transKeypadRow4;
    this.transKeypadRow5 = transKeypadRow5;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TranskeyKeypadBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent true requires a non-null parent, because parent.addView is called on it
   * directly.
   */
  @NonNull
  public static TranskeyKeypadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false keeps parent's layout parameters on the root while leaving the
    // adding to the check below.
    View root = inflater.inflate(R.layout.transkey_keypad, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TranskeyKeypadBinding bind(@NonNull View rootView) {
    // Set before each lookup, so it still holds the id of the view that was not found when control
    // leaves the block early.
    int id;
    // Each break skips the constructor call and falls through to the exception below; only a run
    // with all five rows found returns a binding.
    missingId: {
      // The root itself is the layout; a root that is not a RelativeLayout fails with
      // ClassCastException here, before any row lookup.
      RelativeLayout transkeyLayout = (RelativeLayout) rootView;

      id = R.id.transKeypad_row1;
      LinearLayout transKeypadRow1 = ViewBindings.findChildViewById(rootView, id);
      if (transKeypadRow1 == null) {
        break missingId;
      }

      id = R.id.transKeypad_row2;
      LinearLayout transKeypadRow2 = ViewBindings.findChildViewById(rootView, id);
      if (transKeypadRow2 == null) {
        break missingId;
      }

      id = R.id.transKeypad_row3;
      LinearLayout transKeypadRow3 = ViewBindings.findChildViewById(rootView, id);
      if (transKeypadRow3 == null) {
        break missingId;
      }

      id = R.id.transKeypad_row4;
      LinearLayout transKeypadRow4 = ViewBindings.findChildViewById(rootView, id);
      if (transKeypadRow4 == null) {
        break missingId;
      }

      id = R.id.transKeypad_row5;
      LinearLayout transKeypadRow5 = ViewBindings.findChildViewById(rootView, id);
      if (transKeypadRow5 == null) {
        break missingId;
      }

      return new TranskeyKeypadBinding((RelativeLayout) rootView, transkeyLayout, transKeypadRow1,
          transKeypadRow2, transKeypadRow3, transKeypadRow4, transKeypadRow5);
    }
    // Example: if transKeypad_row3 is absent, id still equals R.id.transKeypad_row3 and
    // getResourceName yields its full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    // The message is the text from XorStringDecoderA.decodeString followed by that resource name.
    throw new NullPointerException(XorStringDecoderA.decodeString("").concat(missingId));
  }
}
