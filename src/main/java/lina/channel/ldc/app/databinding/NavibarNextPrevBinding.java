/*
 * Binds a navigation bar with complete, next and previous ImageButtons plus an ImageView for the
 * last input, all under a RelativeLayout root. It can be inflated on its own, and it is also bound
 * as a nested part of MainLandscapeBinding, which passes its keypadNaviBar view straight to bind.
 * Any missing child makes bind throw with that child's resource name.
 */
package lina.channel.ldc.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import lina.channel.ldc.app.R;
import lina.channel.ldc.app.XorStringDecoderA;

public final class NavibarNextPrevBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageButton completeButton;

  /**
   * Typed as ImageView rather than ImageButton, unlike the other three views; the assignment in
   * bind casts the found view to this type.
   */
  @NonNull
  public final ImageView lastInput;

  @NonNull
  public final ImageButton nextButton;

  @NonNull
  public final ImageButton previousButton;

  private NavibarNextPrevBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageButton completeButton, @NonNull ImageView lastInput,
      @NonNull ImageButton nextButton, @NonNull ImageButton previousButton) {
    this.rootView = rootView;
    this.completeButton = completeButton;
    this.lastInput = lastInput;
    this.nextButton = nextButton;
    this.previousButton = previousButton;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NavibarNextPrevBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NavibarNextPrevBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // addView uses parent only when attachToParent is true, so a null parent requires
    // attachToParent to be false.
    View root = inflater.inflate(R.layout.transkey_user_navibar2, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NavibarNextPrevBinding bind(@NonNull View rootView) {
    int id;
    // The order is complete, last input, next, previous. id tracks the current lookup, so the
    // first absent view is the one reported.
    missingId: {
      id = R.id.transkey_navi_complete_button;
      ImageButton completeButton = ViewBindings.findChildViewById(rootView, id);
      if (completeButton == null) {
        break missingId;
      }

      id = R.id.transkey_navi_last_input;
      ImageView lastInput = ViewBindings.findChildViewById(rootView, id);
      if (lastInput == null) {
        break missingId;
      }

      id = R.id.transkey_navi_next_button;
      ImageButton nextButton = ViewBindings.findChildViewById(rootView, id);
      if (nextButton == null) {
        break missingId;
      }

      id = R.id.transkey_navi_pre_button;
      ImageButton previousButton = ViewBindings.findChildViewById(rootView, id);
      if (previousButton == null) {
        break missingId;
      }

      // When called from MainLandscapeBinding, rootView is the keypadNaviBar view, which must
      // itself be a RelativeLayout or this cast throws.
      return new NavibarNextPrevBinding((RelativeLayout) rootView, completeButton, lastInput,
          nextButton, previousButton);
    }
    // The message is the XorStringDecoderA text followed by the resource name of the missing
    // child.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException(XorStringDecoderA.decodeString("")
          .concat(missingId));
  }
}
