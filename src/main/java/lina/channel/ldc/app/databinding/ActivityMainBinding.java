/*
 * A typed holder for the activity_main layout that exposes its fragment container. inflate creates
 * the tree from the resource and bind attaches to a tree that has already been inflated. Each
 * short overload forwards to its longer form with DataBindingUtil's default component. The
 * protected constructor just records the view, so callers go through these static factories.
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

public abstract class ActivityMainBinding extends ViewDataBinding {

    /**
     * Holds the activity's fragments. It is set once, from the view with id fragment_container.
     */
    @NonNull
    public final androidx.fragment.app.FragmentContainerView fragmentContainer;

    protected ActivityMainBinding(Object _bindingComponent, View _root, int _localFieldCount,
            androidx.fragment.app.FragmentContainerView fragmentContainer) {
        super(_bindingComponent, _root, _localFieldCount);
        this.fragmentContainer = fragmentContainer;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        // Uses whatever component DataBindingUtil holds as the default, which is null unless the
        // app sets one.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    /**
     * This API is deprecated. Please use {@link #inflate(LayoutInflater, ViewGroup, boolean)}.
     */
    @Deprecated
    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot,
            @Nullable Object component) {
        // When attachToRoot is false and root is non-null, root lends only its layout parameters.
        // The view is not added to it.
        return ViewDataBinding.<ActivityMainBinding>inflateInternal(inflater, R.layout.activity_main, root, attachToRoot, component);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    /**
     * This API is deprecated. Please use {@link #inflate(LayoutInflater)}.
     */
    @Deprecated
    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        // No parent is given, so layout attributes on the layout's top view wait until the view is
        // placed in a container.
        return ViewDataBinding.<ActivityMainBinding>inflateInternal(inflater, R.layout.activity_main, null, false, component);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    /**
     * This API is deprecated. Please use {@link #bind(View)}.
     */
    @Deprecated
    @NonNull
    public static ActivityMainBinding bind(@NonNull View view,
            @Nullable Object component) {
        // Expects the top view of an inflated activity_main layout, because the cast assumes that
        // layout's binding.
        return (ActivityMainBinding)bind(component, view, R.layout.activity_main);
    }
}
