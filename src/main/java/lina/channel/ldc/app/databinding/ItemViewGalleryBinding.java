/*
 * Exposes the select checkbox and thumbnail image of the item_view_gallery layout and offers
 * static factories to inflate that layout or to bind a root already inflated from it. All routes
 * end in inflateInternal or bind from the data binding library, with R.layout.item_view_gallery as
 * the fixed layout id. The overloads without a component parameter fill in DataBindingUtil's
 * default component. The concrete subclass supplies both views through the protected constructor.
 */
package lina.channel.ldc.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import lina.channel.ldc.app.R;

public abstract class ItemViewGalleryBinding extends ViewDataBinding {

    @NonNull
    public final CheckBox selectBox;
    @NonNull
    public final ImageView thumbView;

    /**
     * Receives the checkbox before the image view, matching the order the subclass passes them;
     * _localFieldCount sets how many observed fields the library tracks.
     */
    protected ItemViewGalleryBinding(Object _bindingComponent, View _root, int _localFieldCount,
            CheckBox selectBox, ImageView thumbView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.selectBox = selectBox;
        this.thumbView = thumbView;
    }

    @NonNull
    public static ItemViewGalleryBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        // attachToRoot decides whether the inflated view is added to root; with false, a non-null
        // root still provides layout parameters.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    /**
     * This API is deprecated. Please use {@link #inflate(LayoutInflater, ViewGroup, boolean)}.
     */
    @Deprecated
    @NonNull
    public static ItemViewGalleryBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot,
            @Nullable Object component) {
        return ViewDataBinding.<ItemViewGalleryBinding>inflateInternal(inflater, R.layout.item_view_gallery, root, attachToRoot, component);
    }

    @NonNull
    public static ItemViewGalleryBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    /**
     * This API is deprecated. Please use {@link #inflate(LayoutInflater)}.
     */
    @Deprecated
    @NonNull
    public static ItemViewGalleryBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        // With no parent, the view is inflated detached, so its root layout parameters are not
        // resolved against a container.
        return ViewDataBinding.<ItemViewGalleryBinding>inflateInternal(inflater, R.layout.item_view_gallery, null, false, component);
    }

    @NonNull
    public static ItemViewGalleryBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    /**
     * This API is deprecated. Please use {@link #bind(View)}.
     */
    @Deprecated
    @NonNull
    public static ItemViewGalleryBinding bind(@NonNull View view,
            @Nullable Object component) {
        // Delegates to the library lookup for item_view_gallery on this view and narrows the
        // result to this type.
        return (ItemViewGalleryBinding)bind(component, view, R.layout.item_view_gallery);
    }
}
