/*
 * Inflates or binds the main remote-control layout and collects references to its fifteen image
 * buttons, the inner ConstraintLayout, the status dot and the TextClock, all found under a
 * ScrollView root. The inflate methods always inflate detached and then hand the root to bind.
 * bind looks up each child by resource id and either builds an instance holding every reference or
 * throws, naming the first id it could not find. The fields are final and set once in the private
 * constructor.
 */
package org.telbenor.rokucontrol.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.telbenor.rokucontrol.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ImageButton btnApps;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final ImageButton btnDown;

  @NonNull
  public final ImageButton btnFastForward;

  @NonNull
  public final ImageButton btnHome;

  @NonNull
  public final ImageButton btnLeft;

  @NonNull
  public final ImageButton btnMute;

  @NonNull
  public final ImageButton btnPlayPause;

  @NonNull
  public final ImageButton btnPower;

  @NonNull
  public final ImageButton btnRewind;

  @NonNull
  public final ImageButton btnRight;

  @NonNull
  public final ImageButton btnSelect;

  @NonNull
  public final ImageButton btnUp;

  @NonNull
  public final ImageButton btnVolDown;

  @NonNull
  public final ImageButton btnVolUp;

  /**
   * A child found by id, distinct from the ScrollView that getRoot returns.
   */
  @NonNull
  public final ConstraintLayout rootLayout;

  /**
   * Typed as a plain View, so only View methods are available without a cast.
   */
  @NonNull
  public final View statusDot;

  @NonNull
  public final TextClock textClock;

  private ActivityMainBinding(@NonNull ScrollView rootView, @NonNull ImageButton btnApps,
      @NonNull ImageButton btnBack, @NonNull ImageButton btnDown,
      @NonNull ImageButton btnFastForward, @NonNull ImageButton btnHome,
      @NonNull ImageButton btnLeft, @NonNull ImageButton btnMute, @NonNull ImageButton btnPlayPause,
      @NonNull ImageButton btnPower, @NonNull ImageButton btnRewind,
      @NonNull ImageButton btnRight, @NonNull ImageButton btnSelect, @NonNull ImageButton btnUp,
      @NonNull ImageButton btnVolDown, @NonNull ImageButton btnVolUp,
      @NonNull ConstraintLayout rootLayout, @NonNull View statusDot, @NonNull TextClock textClock) {
    this.rootView = rootView;
    this.btnApps = btnApps;
    this.btnBack = btnBack;
    this.btnDown = btnDown;
    this.btnFastForward = btnFastForward;
    this.btnHome = btnHome;
    this.btnLeft = btnLeft;
    this.btnMute = btnMute;
    this.btnPlayPause = btnPlayPause;
    this.btnPower = btnPower;
    this.btnRewind = btnRewind;
    this.btnRight = btnRight;
    this.btnSelect = btnSelect;
    this.btnUp = btnUp;
    this.btnVolDown = btnVolDown;
    this.btnVolUp = btnVolUp;
    this.rootLayout = rootLayout;
    this.statusDot = statusDot;
    this.textClock = textClock;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the view comes back unattached and without parent-derived
    // layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so it can supply layout parameters; attaching is done by hand
    // below so bind receives the same root either way. A true attachToParent requires a non-null
    // parent.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Assigned before each lookup so that, when a break leaves the block, it still holds the id of
    // the view that was not found.
    int id;
    // The labeled block lets any failed lookup jump straight to the error path after it; the
    // return inside runs only when all eighteen lookups succeed.
    missingId: {
      id = R.id.btnApps;
      // The search covers only views below rootView, so null here means the inflated layout has no
      // view with this id.
      ImageButton btnApps = ViewBindings.findChildViewById(rootView, id);
      if (btnApps == null) {
        break missingId;
      }

      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnDown;
      ImageButton btnDown = ViewBindings.findChildViewById(rootView, id);
      if (btnDown == null) {
        break missingId;
      }

      id = R.id.btnFastForward;
      ImageButton btnFastForward = ViewBindings.findChildViewById(rootView, id);
      if (btnFastForward == null) {
        break missingId;
      }

      id = R.id.btnHome;
      ImageButton btnHome = ViewBindings.findChildViewById(rootView, id);
      if (btnHome == null) {
        break missingId;
      }

      id = R.id.btnLeft;
      ImageButton btnLeft = ViewBindings.findChildViewById(rootView, id);
      if (btnLeft == null) {
        break missingId;
      }

      id = R.id.btnMute;
      ImageButton btnMute = ViewBindings.findChildViewById(rootView, id);
      if (btnMute == null) {
        break missingId;
      }

      id = R.id.btnPlayPause;
      ImageButton btnPlayPause = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayPause == null) {
        break missingId;
      }

      id = R.id.btnPower;
      ImageButton btnPower = ViewBindings.findChildViewById(rootView, id);
      if (btnPower == null) {
        break missingId;
      }

      id = R.id.btnRewind;
      ImageButton btnRewind = ViewBindings.findChildViewById(rootView, id);
      if (btnRewind == null) {
        break missingId;
      }

      id = R.id.btnRight;
      ImageButton btnRight = ViewBindings.findChildViewById(rootView, id);
      if (btnRight == null) {
        break missingId;
      }

      id = R.id.btnSelect;
      ImageButton btnSelect = ViewBindings.findChildViewById(rootView, id);
      if (btnSelect == null) {
        break missingId;
      }

      id = R.id.btnUp;
      ImageButton btnUp = ViewBindings.findChildViewById(rootView, id);
      if (btnUp == null) {
        break missingId;
      }

      id = R.id.btnVolDown;
      ImageButton btnVolDown = ViewBindings.findChildViewById(rootView, id);
      if (btnVolDown == null) {
        break missingId;
      }

      id = R.id.btnVolUp;
      ImageButton btnVolUp = ViewBindings.findChildViewById(rootView, id);
      if (btnVolUp == null) {
        break missingId;
      }

      id = R.id.rootLayout;
      ConstraintLayout rootLayout = ViewBindings.findChildViewById(rootView, id);
      if (rootLayout == null) {
        break missingId;
      }

      id = R.id.statusDot;
      View statusDot = ViewBindings.findChildViewById(rootView, id);
      if (statusDot == null) {
        break missingId;
      }

      id = R.id.textClock;
      // Lookups run in field order, so when several views are absent only the first is reported;
      // with btnMute and textClock both missing, the message names btnMute.
      TextClock textClock = ViewBindings.findChildViewById(rootView, id);
      if (textClock == null) {
        break missingId;
      }

      // The cast assumes the layout root is a ScrollView; any other root type throws
      // ClassCastException here instead of the missing-id error.
      return new ActivityMainBinding((ScrollView) rootView, btnApps, btnBack, btnDown,
          btnFastForward, btnHome, btnLeft, btnMute, btnPlayPause, btnPower, btnRewind, btnRight,
          btnSelect, btnUp, btnVolDown, btnVolUp, rootLayout, statusDot, textClock);
    }
    // Converts the numeric id to its package:type/name form for the message; this resource lookup
    // happens only on the failure path.
    String missingId = rootView.getResources().getResourceName(id);
    // Nothing is returned on this path; callers get the exception instead.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
