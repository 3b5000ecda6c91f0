/*
 * A typed holder for the dialog_common layout. It exposes the title and message text, the positive
 * and negative buttons, and a spacer view as final fields. inflate creates the layout from its
 * resource and bind wraps an existing one, with the short overloads forwarding DataBindingUtil's
 * default component. Callers fill the texts and set the button listeners through these fields,
 * because the binding itself declares no variables.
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

public abstract class DialogCommonBinding extends ViewDataBinding {

    @NonNull
    public final android.widget.TextView titleText;
    @NonNull
    public final android.widget.TextView messageText;
    @NonNull
    public final android.widget.Button positiveButton;
    @NonNull
    public final android.widget.Button negativeButton;
    /**
     * A plain View between the buttons. It can be shown or hidden together with one of the
     * buttons.
     */
    @NonNull
    public final android.view.View space;

    protected DialogCommonBinding(Object _bindingComponent, View _root, int _localFieldCount,
            android.widget.TextView titleText,
            android.widget.TextView messageText,
            android.widget.Button positiveButton,
            android.widget.Button negativeButton,
            android.view.View space) {
        // Each field is assigned once, in constructor order. The concrete binding supplies them
        // from slots 1 to 5 of its bindings array.
        super(_bindingComponent, _root, _localFieldCount);
        this.titleText = titleText;
        this.messageText = messageText;
        this.positiveButton = positiveButton;
        this.negativeButton = negativeButton;
        this.space = space;
    }

    @NonNull
    public static DialogCommonBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        // Passes the default component, which is null unless the app has installed one.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    /**
     * This API is deprecated. Please use {@link #inflate(LayoutInflater, ViewGroup, boolean)}.
     */
    @Deprecated
    @NonNull
    public static DialogCommonBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot,
            @Nullable Object component) {
        // With attachToRoot true, the inflated dialog view is also added to root.
        return ViewDataBinding.<DialogCommonBinding>inflateInternal(inflater, R.layout.dialog_common, root, attachToRoot, component);
    }

    @NonNull
    public static DialogCommonBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    /**
     * This API is deprecated. Please use {@link #inflate(LayoutInflater)}.
     */
    @Deprecated
    @NonNull
    public static DialogCommonBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        // No parent is used, so layout attributes on the layout's top view are not applied until
        // the view is added to a container.
        return ViewDataBinding.<DialogCommonBinding>inflateInternal(inflater, R.layout.dialog_common, null, false, component);
    }

    @NonNull
    public static DialogCommonBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    /**
     * This API is deprecated. Please use {@link #bind(View)}.
     */
    @Deprecated
    @NonNull
    public static DialogCommonBinding bind(@NonNull View view,
            @Nullable Object component) {
        // The view has to be the top of an inflated dialog_common layout, since the cast relies on
        // that layout's binding.
        return (DialogCommonBinding)bind(component, view, R.layout.dialog_common);
    }
}
