/*
 * Gives typed access to the three named views of the fragment_web layout and supplies static
 * factories that either inflate that layout or attach to a root that is already inflated. Every
 * factory ends in one of two data binding library calls, inflateInternal or bind, with the layout
 * id fixed to R.layout.fragment_web. The non-deprecated overloads only add the library's default
 * binding component. A concrete subclass assigns the final view fields exactly once, from the
 * views the library finds during binding.
 */
package lina.channel.ldc.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import lina.channel.ldc.app.R;
import lina.channel.ldc.app.core.LinaWebView;

public abstract class FragmentWebBinding extends ViewDataBinding {

    @NonNull
    public final View bgError;
    /**
     * Left null when the layout instance has no keyboard_layout view, so callers must check it
     * before use.
     */
    @Nullable
    public final KeyboardBinding keyboardLayout;
    @NonNull
    public final LinaWebView webView;

    /**
     * View arguments arrive in field order; _localFieldCount tells the library how many observed
     * fields to track.
     */
    protected FragmentWebBinding(Object _bindingComponent, View _root, int _localFieldCount,
            View bgError, KeyboardBinding keyboardLayout, LinaWebView webView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.bgError = bgError;
        this.keyboardLayout = keyboardLayout;
        this.webView = webView;
    }

    @NonNull
    public static FragmentWebBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        // When root is non-null but attachToRoot is false, root only supplies layout parameters
        // and the new view is not added to it.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    /**
     * This API is deprecated. Please use {@link #inflate(LayoutInflater, ViewGroup, boolean)}.
     */
    @Deprecated
    @NonNull
    public static FragmentWebBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot,
            @Nullable Object component) {
        return ViewDataBinding.<FragmentWebBinding>inflateInternal(inflater, R.layout.fragment_web, root, attachToRoot, component);
    }

    @NonNull
    public static FragmentWebBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    /**
     * This API is deprecated. Please use {@link #inflate(LayoutInflater)}.
     */
    @Deprecated
    @NonNull
    public static FragmentWebBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        // A null parent leaves the returned root detached, with no parent layout parameters
        // applied.
        return ViewDataBinding.<FragmentWebBinding>inflateInternal(inflater, R.layout.fragment_web, null, false, component);
    }

    @NonNull
    public static FragmentWebBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    /**
     * This API is deprecated. Please use {@link #bind(View)}.
     */
    @Deprecated
    @NonNull
    public static FragmentWebBinding bind(@NonNull View view,
            @Nullable Object component) {
        // The library resolves the binding for the fragment_web layout id on the given view, and
        // the result is narrowed to this type.
        return (FragmentWebBinding)bind(component, view, R.layout.fragment_web);
    }
}
