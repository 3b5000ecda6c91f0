/*
 * Binds a loading layout made of a single ProgressBar, which is both the root and the only exposed
 * view. bind does no child lookups; it only checks for null and casts.
 */
package lina.channel.ldc.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import lina.channel.ldc.app.R;
import lina.channel.ldc.app.XorStringDecoderA;

public final class LoadingBinding implements ViewBinding {
  @NonNull
  private final ProgressBar rootView;

  /**
   * Refers to the same object as rootView.
   */
  @NonNull
  public final ProgressBar progressBar;

  private LoadingBinding(@NonNull ProgressBar rootView, @NonNull ProgressBar progressBar) {
    this.rootView = rootView;
    this.progressBar = progressBar;
  }

  @Override
  @NonNull
  public ProgressBar getRoot() {
    return rootView;
  }

  @NonNull
  public static LoadingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LoadingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_loading, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoadingBinding bind(@NonNull View rootView) {
    // Guards against a null rootView despite the annotation, throwing with a message from
    // XorStringDecoderA instead of failing at the cast.
    if (rootView == null) {
      throw new NullPointerException(
          XorStringDecoderA.decodeString("")
              );
    }

    // No id lookup happens here; the cast throws ClassCastException if the inflated root is
    // anything other than a ProgressBar.
    ProgressBar progressBar = (ProgressBar) rootView;

    return new LoadingBinding((ProgressBar) rootView, progressBar);
  }
}
