/*
 * Inflates the app launcher layout and wraps its single view, a WearableRecyclerView that is both
 * the layout root and the app list, so callers reach it as recyclerViewApps or through getRoot.
 */
package org.telbenor.rokucontrol.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.wear.widget.WearableRecyclerView;

import org.telbenor.rokucontrol.R;

public final class ActivityAppLauncherBinding implements ViewBinding {
  @NonNull
  private final WearableRecyclerView rootView;

  @NonNull
  public final WearableRecyclerView recyclerViewApps;

  private ActivityAppLauncherBinding(@NonNull WearableRecyclerView rootView,
      @NonNull WearableRecyclerView recyclerViewApps) {
    this.rootView = rootView;
    this.recyclerViewApps = recyclerViewApps;
  }

  @Override
  @NonNull
  public WearableRecyclerView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAppLauncherBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAppLauncherBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false and adding afterward still lets the parent supply layout
    // parameters; passing true for attachToParent requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_app_launcher, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAppLauncherBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root itself is the list, so both fields hold the same object; a root of any other type
    // throws ClassCastException here.
    WearableRecyclerView recyclerViewApps = (WearableRecyclerView) rootView;

    return new ActivityAppLauncherBinding((WearableRecyclerView) rootView, recyclerViewApps);
  }
}
