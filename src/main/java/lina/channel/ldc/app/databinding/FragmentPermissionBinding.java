/*
 * A typed holder for the fragment_permission layout. It exposes the essential-permission text, the
 * storage section as a plain View, and the confirm button. The inflate overloads build the layout
 * from its resource, and bind attaches to an existing tree; each short form forwards
 * DataBindingUtil's default component. The protected constructor only stores the three references,
 * so instances come from these factories.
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

public abstract class FragmentPermissionBinding extends ViewDataBinding {

    @NonNull
    public final android.widget.TextView essentialText;
    /**
     * Typed as View, so showing or hiding the whole storage section works whatever kind of view
     * the layout uses.
     */
    @NonNull
    public final android.view.View storageLayout;
    @NonNull
    public final android.widget.Button confirmButton;

    protected FragmentPermissionBinding(Object _bindingComponent, View _root, int _localFieldCount,
            android.widget.TextView essentialText,
            android.view.View storageLayout,
            android.widget.Button confirmButton) {
        // The fields take the concrete binding's slots 1, 2 and 3, in that order.
        super(_bindingComponent, _root, _localFieldCount);
        this.essentialText = essentialText;
        this.storageLayout = storageLayout;
        this.confirmButton = confirmButton;
    }

    @NonNull
    public static FragmentPermissionBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        // Forwards the default component, null unless the app has set one.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    /**
     * This API is deprecated. Please use {@link #inflate(LayoutInflater, ViewGroup, boolean)}.
     */
    @Deprecated
    @NonNull
    public static FragmentPermissionBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot,
            @Nullable Object component) {
        // root lends layout parameters when it is non-null, and attachToRoot decides whether the
        // view is also added to it.
        return ViewDataBinding.<FragmentPermissionBinding>inflateInternal(inflater, R.layout.fragment_permission, root, attachToRoot, component);
    }

    @NonNull
    public static FragmentPermissionBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    /**
     * This API is deprecated. Please use {@link #inflate(LayoutInflater)}.
     */
    @Deprecated
    @NonNull
    public static FragmentPermissionBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        // Inflated without a parent, so layout attributes on the layout's top view apply only
        // after the view is placed in a container.
        return ViewDataBinding.<FragmentPermissionBinding>inflateInternal(inflater, R.layout.fragment_permission, null, false, component);
    }

    @NonNull
    public static FragmentPermissionBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    /**
     * This API is deprecated. Please use {@link #bind(View)}.
     */
    @Deprecated
    @NonNull
    public static FragmentPermissionBinding bind(@NonNull View view,
            @Nullable Object component) {
        // Needs the top view of an inflated fragment_permission layout, because the cast depends
        // on that layout's binding.
        return (FragmentPermissionBinding)bind(component, view, R.layout.fragment_permission);
    }
}
