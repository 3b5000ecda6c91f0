/*
 * A typed holder for the activity_custom_web layout that exposes its WebView as a final field. The
 * inflate methods build the view tree from the layout resource and return its binding, while bind
 * wraps a tree that already exists. The shorter overloads pass DataBindingUtil's default component
 * to the longer ones. The constructor is protected and only stores the view reference, so
 * instances come from these factories.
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

public abstract class ActivityCustomWebBinding extends ViewDataBinding {

    /**
     * Assigned once in the constructor, from the view whose id is webview, and final afterwards.
     */
    @NonNull
    public final android.webkit.WebView webView;

    protected ActivityCustomWebBinding(Object _bindingComponent, View _root, int _localFieldCount,
            android.webkit.WebView webView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.webView = webView;
    }

    @NonNull
    public static ActivityCustomWebBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        // The default component is null unless the app has set one with
        // DataBindingUtil.setDefaultComponent.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    /**
     * This API is deprecated. Please use {@link #inflate(LayoutInflater, ViewGroup, boolean)}.
     */
    @Deprecated
    @NonNull
    public static ActivityCustomWebBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot,
            @Nullable Object component) {
        // A non-null root supplies layout parameters for the new view. attachToRoot then decides
        // whether the view is also added to root.
        return ViewDataBinding.<ActivityCustomWebBinding>inflateInternal(inflater, R.layout.activity_custom_web, root, attachToRoot, component);
    }

    @NonNull
    public static ActivityCustomWebBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    /**
     * This API is deprecated. Please use {@link #inflate(LayoutInflater)}.
     */
    @Deprecated
    @NonNull
    public static ActivityCustomWebBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        // Inflates with no parent, so layout parameters on the layout's top view are not applied
        // until it is added to a container.
        return ViewDataBinding.<ActivityCustomWebBinding>inflateInternal(inflater, R.layout.activity_custom_web, null, false, component);
    }

    @NonNull
    public static ActivityCustomWebBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    /**
     * This API is deprecated. Please use {@link #bind(View)}.
     */
    @Deprecated
    @NonNull
    public static ActivityCustomWebBinding bind(@NonNull View view,
            @Nullable Object component) {
        // The view must be the top view of an inflated activity_custom_web layout, because the
        // cast relies on the binding made for that layout.
        return (ActivityCustomWebBinding)bind(component, view, R.layout.activity_custom_web);
    }
}
