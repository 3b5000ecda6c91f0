/*
 * Holds typed references to the views of one inflated edit-box layout: a root RelativeLayout with
 * a clear-all ImageButton, an EditText and a horizontally scrolling LinearLayout of keys. Callers
 * either inflate the layout through one of the two inflate methods or pass an already inflated
 * tree to bind. Both paths end in bind, which looks up each child once and throws as soon as one
 * is absent.
 */
package lina.channel.ldc.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import lina.channel.ldc.app.R;
import lina.channel.ldc.app.XorStringDecoderB;

public final class EditboxBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageButton clearAllButton;

  @NonNull
  public final EditText editText;

  @NonNull
  public final LinearLayout keyLayout;

  @NonNull
  public final HorizontalScrollView keyScroll;

  private EditboxBinding(@NonNull RelativeLayout rootView, @NonNull ImageButton clearAllButton,
      @NonNull EditText editText, @NonNull LinearLayout keyLayout,
      @NonNull HorizontalScrollView keyScroll) {
    this.rootView = rootView;
    this.clearAllButton = clearAllButton;
    this.editText = editText;
    this.keyLayout = keyLayout;
    this.keyScroll = keyScroll;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EditboxBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EditboxBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here and adding the view by hand below keeps the return value as the inflated
    // root itself, while a given parent still supplies its layout parameters. If attachToParent is
    // true, parent must not be null.
    View root = inflater.inflate(R.layout.transkey_user_editbox, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EditboxBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its id first, so a break leaves id holding the first missing child. The
    // order is clearall, editText, keylayout, keyscroll.
    missingId: {
      id = R.id.clearall;
      ImageButton clearAllButton = ViewBindings.findChildViewById(rootView, id);
      if (clearAllButton == null) {
        break missingId;
      }

      id = R.id.editText;
      EditText editText = ViewBindings.findChildViewById(rootView, id);
      if (editText == null) {
        break missingId;
      }

      id = R.id.keylayout;
      LinearLayout keyLayout = ViewBindings.findChildViewById(rootView, id);
      if (keyLayout == null) {
        break missingId;
      }

      id = R.id.keyscroll;
      HorizontalScrollView keyScroll = ViewBindings.findChildViewById(rootView, id);
      if (keyScroll == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root of the bound tree is not a RelativeLayout.
      return new EditboxBinding((RelativeLayout) rootView, clearAllButton, editText, keyLayout,
          keyScroll);
    }
    // Reached only through a break; the message ends with the resource name of the missing id, for
    // example the name of keyscroll when only that view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException(XorStringDecoderB.decodeString("")
          .concat(missingId));
  }
}
