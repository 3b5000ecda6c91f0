/*
 * Lets Android data binding turn a layout resource id and its inflated root view into the matching
 * generated binding object. getDataBinder first maps the resource id through
 * INTERNAL_LAYOUT_ID_LOOKUP to a small internal constant. It then checks the view's tag against a
 * string from XorStringDecoderA and constructs the corresponding BindingImpl. getLayoutId and
 * convertBrIdToString answer reverse lookups from the ViewLayoutIds and LayoutNames tables.
 * collectDependencies hands the framework the base-adapters mapper as this module's single
 * dependency.
 */
package lina.channel.ldc.app;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.List;

import lina.channel.ldc.app.databinding.ActivityCustomWebBindingImpl;
import lina.channel.ldc.app.databinding.ActivityMainBindingImpl;
import lina.channel.ldc.app.databinding.DialogCommonBindingImpl;
import lina.channel.ldc.app.databinding.FragmentPermissionBindingImpl;
import lina.channel.ldc.app.databinding.FragmentSplashBindingImpl;
import lina.channel.ldc.app.databinding.FragmentWebBindingImpl;
import lina.channel.ldc.app.databinding.ItemViewGalleryBindingImpl;
import lina.channel.ldc.app.databinding.ItemViewPhotoBindingImpl;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Internal constants start at 1 because SparseIntArray.get returns 0 for a missing key, so 0 can
   * mean "not a layout of this module"; both getDataBinder overloads rely on this through their >
   * 0 test.
   */
  private static final int LAYOUT_ACTIVITYCUSTOMWEB = 1;

  private static final int LAYOUT_ACTIVITYMAIN = 2;

  private static final int LAYOUT_DIALOGCOMMON = 3;

  private static final int LAYOUT_FRAGMENTPERMISSION = 4;

  private static final int LAYOUT_FRAGMENTSPLASH = 5;

  private static final int LAYOUT_FRAGMENTWEB = 6;

  private static final int LAYOUT_ITEMVIEWGALLERY = 7;

  private static final int LAYOUT_ITEMVIEWPHOTO = 8;

  /**
   * Keyed by R.layout resource id and valued by the constants above. It is filled once in the
   * static block before any lookup can run, and sized for its eight entries.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(8);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(lina.channel.ldc.app.R.layout.activity_custom_web, LAYOUT_ACTIVITYCUSTOMWEB);
    INTERNAL_LAYOUT_ID_LOOKUP.put(lina.channel.ldc.app.R.layout.activity_main, LAYOUT_ACTIVITYMAIN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(lina.channel.ldc.app.R.layout.dialog_common, LAYOUT_DIALOGCOMMON);
    INTERNAL_LAYOUT_ID_LOOKUP.put(lina.channel.ldc.app.R.layout.fragment_permission, LAYOUT_FRAGMENTPERMISSION);
    INTERNAL_LAYOUT_ID_LOOKUP.put(lina.channel.ldc.app.R.layout.fragment_splash, LAYOUT_FRAGMENTSPLASH);
    INTERNAL_LAYOUT_ID_LOOKUP.put(lina.channel.ldc.app.R.layout.fragment_web, LAYOUT_FRAGMENTWEB);
    INTERNAL_LAYOUT_ID_LOOKUP.put(lina.channel.ldc.app.R.layout.item_view_gallery, LAYOUT_ITEMVIEWGALLERY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(lina.channel.ldc.app.R.layout.item_view_photo, LAYOUT_ITEMVIEWPHOTO);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // For example, R.layout.fragment_web yields 6 and the switch builds FragmentWebBindingImpl,
    // while any resource id not put in the table yields 0 and the method returns null.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // The tag on the root view decides whether binding proceeds, so a known layout whose view
      // has no tag fails with a RuntimeException instead of returning null.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException(XorStringDecoderB.decodeString(""));
      }
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITYCUSTOMWEB: {
          // Each case accepts only a tag equal to the decoded string; any other tag throws
          // IllegalArgumentException whose message is the decoded prefix followed by the tag's
          // toString.
          if(XorStringDecoderA.decodeString("").equals(tag)) {
            return new ActivityCustomWebBindingImpl(component, view);
          }
          throw new IllegalArgumentException(new StringBuilder().insert(0,XorStringDecoderB.decodeString("")).append(tag).toString());
        }
        case  LAYOUT_ACTIVITYMAIN: {
          if(XorStringDecoderA.decodeString("").equals(tag)) {
            return new ActivityMainBindingImpl(component, view);
          }
          throw new IllegalArgumentException(new StringBuilder().insert(0,XorStringDecoderB.decodeString("")).append(tag).toString());
        }
        case  LAYOUT_DIALOGCOMMON: {
          if(XorStringDecoderA.decodeString("").equals(tag)) {
            return new DialogCommonBindingImpl(component, view);
          }
          throw new IllegalArgumentException(new StringBuilder().insert(0,XorStringDecoderB.decodeString("")).append(tag).toString());
        }
        case  LAYOUT_FRAGMENTPERMISSION: {
          if(XorStringDecoderA.decodeString("").equals(tag)) {
            return new FragmentPermissionBindingImpl(component, view);
          }
          throw new IllegalArgumentException(new StringBuilder().insert(0,XorStringDecoderB.decodeString("")).append(tag).toString());
        }
        case  LAYOUT_FRAGMENTSPLASH: {
          if(XorStringDecoderA.decodeString("").equals(tag)) {
            return new FragmentSplashBindingImpl(component, view);
          }
          throw new IllegalArgumentException(new StringBuilder().insert(0,XorStringDecoderB.decodeString("")).append(tag).toString());
        }
        case  LAYOUT_FRAGMENTWEB: {
          if(XorStringDecoderA.decodeString("").equals(tag)) {
            return new FragmentWebBindingImpl(component, view);
          }
          throw new IllegalArgumentException(new StringBuilder().insert(0,XorStringDecoderB.decodeString("")).append(tag).toString());
        }
        case  LAYOUT_ITEMVIEWGALLERY: {
          if(XorStringDecoderA.decodeString("").equals(tag)) {
            return new ItemViewGalleryBindingImpl(component, view);
          }
          throw new IllegalArgumentException(new StringBuilder().insert(0,XorStringDecoderB.decodeString("")).append(tag).toString());
        }
        case  LAYOUT_ITEMVIEWPHOTO: {
          if(XorStringDecoderA.decodeString("").equals(tag)) {
            return new ItemViewPhotoBindingImpl(component, view);
          }
          throw new IllegalArgumentException(new StringBuilder().insert(0,XorStringDecoderB.decodeString("")).append(tag).toString());
        }
      }
    }
    // Reached for layouts this mapper does not know, so other mappers in the chain can be asked
    // instead.
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views,
      int layoutId) {
    // The multi-root variant only validates the first view's tag when the array is non-empty and
    // the layout is known; apart from the exception on a null tag, it returns null on every path.
    if(views != null && views.length != 0 && INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId) > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException(XorStringDecoderA.decodeString(""));
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // A null tag gives 0, the same answer as an unknown tag, so callers treat 0 as "no layout".
    if(tag == null) {
      return 0;
    }
    // HashMap.get returns null for an absent key, and unboxing that would throw, so absence is
    // turned into 0 here.
    Integer tmpVal = ViewLayoutIds.layoutIds.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Returns null for any localId without an entry; LayoutNames defines only id 0.
    String tmpVal = LayoutNames.layoutNames.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // The base-adapters mapper from the data binding library is the only dependency returned.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }
}
