/*
 * Binds the single date TextView of item_message_date_v2 to a typed field, inflating the layout
 * first when asked. If the date view is missing, bind throws with that view's resource name.
 */
package com.quanoro.nativeapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.quanoro.nativeapp.R;

public final class ItemMessageDateV2Binding implements ViewBinding {
  private final FrameLayout rootView;

  public final TextView date;

  private ItemMessageDateV2Binding(FrameLayout rootView, TextView date) {
    this.rootView = rootView;
    this.date = date;
  }

  @Override
  public FrameLayout getRoot() {
    return rootView;
  }

  public static ItemMessageDateV2Binding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ItemMessageDateV2Binding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Inflating with false returns the layout's own root for bind; attaching happens separately
    // when requested.
    View root = inflater.inflate(R.layout.item_message_date_v2, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ItemMessageDateV2Binding bind(View rootView) {
    // With only one view there is no labeled block; the id is looked up and checked in place.
    int id = R.id.date;
    TextView date = ViewBindings.findChildViewById(rootView, id);
    if (date == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // The root must be a FrameLayout, otherwise the cast throws a ClassCastException.
    return new ItemMessageDateV2Binding((FrameLayout) rootView, date);
  }
}
