/*
 * Holds typed references to the views of one chat row from item_chat_v2: an avatar ImageView, two
 * plain Views named onlineDot and storyRing, and TextViews named title, preview, time and unread.
 * inflate creates the row and bind resolves all seven children under its root. A binding is
 * returned only when every child exists; otherwise bind throws with the name of the first missing
 * id.
 */
package com.quanoro.nativeapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.quanoro.nativeapp.R;

public final class ItemChatV2Binding implements ViewBinding {
  private final LinearLayout rootView;

  public final ImageView avatar;

  /**
   * Typed only as View, so any view class placed at this id in the layout satisfies the lookup.
   */
  public final View onlineDot;

  public final TextView preview;

  public final View storyRing;

  public final TextView time;

  public final TextView title;

  public final TextView unread;

  private ItemChatV2Binding(LinearLayout rootView, ImageView avatar,
      View onlineDot, TextView preview, View storyRing,
      TextView time, TextView title, TextView unread) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.onlineDot = onlineDot;
    this.preview = preview;
    this.storyRing = storyRing;
    this.time = time;
    this.title = title;
    this.unread = unread;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * No parent is given, so the row gets no container layout params and is not attached.
   */
  public static ItemChatV2Binding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ItemChatV2Binding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Inflating with false returns the row's own root for bind rather than the parent, while a
    // given parent still supplies layout params.
    View root = inflater.inflate(R.layout.item_chat_v2, parent, false);
    if (attachToParent) {
      // Setting attachToParent to true requires a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  public static ItemChatV2Binding bind(View rootView) {
    // id always holds the view being looked up, so a missing one can be reported by name.
    int id;
    missingId: {
      id = R.id.avatar;
      ImageView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.onlineDot;
      View onlineDot = ViewBindings.findChildViewById(rootView, id);
      if (onlineDot == null) {
        break missingId;
      }

      id = R.id.preview;
      TextView preview = ViewBindings.findChildViewById(rootView, id);
      if (preview == null) {
        break missingId;
      }

      id = R.id.storyRing;
      View storyRing = ViewBindings.findChildViewById(rootView, id);
      if (storyRing == null) {
        break missingId;
      }

      id = R.id.time;
      TextView time = ViewBindings.findChildViewById(rootView, id);
      if (time == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.unread;
      TextView unread = ViewBindings.findChildViewById(rootView, id);
      if (unread == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws a ClassCastException.
      return new ItemChatV2Binding((LinearLayout) rootView, avatar, onlineDot, preview, storyRing,
          time, title, unread);
    }
    // Reached only through a break, with id left at the failing lookup. For example, a row missing
    // both time and unread reports time, which is checked before unread.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
