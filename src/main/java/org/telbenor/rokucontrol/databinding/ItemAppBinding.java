/*
 * Inflates the app list row layout and wraps its only view, a TextView that is both the root and
 * tvAppItem, following the same inflate-then-bind path as the other bindings.
 */
package org.telbenor.rokucontrol.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import org.telbenor.rokucontrol.R;

public final class ItemAppBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView tvAppItem;

  private ItemAppBinding(@NonNull TextView rootView, @NonNull TextView tvAppItem) {
    this.rootView = rootView;
    this.tvAppItem = tvAppItem;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAppBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAppBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached and adds the view by hand afterward; a true attachToParent requires a
    // non-null parent.
    View root = inflater.inflate(R.layout.item_app, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAppBinding bind(@NonNull View rootView) {
    // Rejects a null root with the message "rootView" before the cast is attempted.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Both fields refer to the one TextView; a root of any other type throws ClassCastException
    // here.
    TextView tvAppItem = (TextView) rootView;

    return new ItemAppBinding((TextView) rootView, tvAppItem);
  }
}
