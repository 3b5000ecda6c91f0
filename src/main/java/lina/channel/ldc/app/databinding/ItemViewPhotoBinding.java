/*
 * Wraps the single photo image view of the item_view_photo layout and provides static factories
 * that inflate the layout or attach to an inflated root. Every path lands in the data binding
 * library's inflateInternal or bind, with R.layout.item_view_photo as the layout id. The overloads
 * without a component argument use DataBindingUtil's default one. The subclass fills photoView
 * once, via the protected constructor.
 */
package lina.channel.ldc.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import lina.channel.ldc.app.R;

public abstract class ItemViewPhotoBinding extends ViewDataBinding {

    @NonNull
    public final ImageView photoView;

    /**
     * _localFieldCount goes straight to the library base and sets the number of observed fields it
     * tracks.
     */
    protected ItemViewPhotoBinding(Object _bindingComponent, View _root, int _localFieldCount,
            ImageView photoView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.photoView = photoView;
    }

    @NonNull
    public static ItemViewPhotoBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        // root may be null; when given with attachToRoot false, it only shapes the layout
        // parameters of the inflated view.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    /**
     * This API is deprecated. Please use {@link #inflate(LayoutInflater, ViewGroup, boolean)}.
     */
    @Deprecated
    @NonNull
    public static ItemViewPhotoBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot,
            @Nullable Object component) {
        // The type argument fixes the return type of the library call, which yields the binding
        // created for item_view_photo.
        return ViewDataBinding.<ItemViewPhotoBinding>inflateInternal(inflater, R.layout.item_view_photo, root, attachToRoot, component);
    }

    @NonNull
    public static ItemViewPhotoBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    /**
     * This API is deprecated. Please use {@link #inflate(LayoutInflater)}.
     */
    @Deprecated
    @NonNull
    public static ItemViewPhotoBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        // Inflates with no parent, so the view comes back unattached.
        return ViewDataBinding.<ItemViewPhotoBinding>inflateInternal(inflater, R.layout.item_view_photo, null, false, component);
    }

    @NonNull
    public static ItemViewPhotoBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    /**
     * This API is deprecated. Please use {@link #bind(View)}.
     */
    @Deprecated
    @NonNull
    public static ItemViewPhotoBinding bind(@NonNull View view,
            @Nullable Object component) {
        // Looks up or creates the binding for item_view_photo on view and casts it to this type.
        return (ItemViewPhotoBinding)bind(component, view, R.layout.item_view_photo);
    }
}
