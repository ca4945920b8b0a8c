/*
 * Holds typed references to the ten required child views of one message row from item_message_v2.
 * These include the bubble, the body and meta TextViews, a media ImageView, and a story-reply
 * container with its own text and thumbnail. inflate builds the row and passes its root to bind,
 * which resolves the ids in alphabetical field order and throws on the first absent one. Because
 * every field is required, a layout that drops any of them, even the story-reply parts, cannot be
 * bound by this class.
 */
package com.quanoro.nativeapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.quanoro.nativeapp.R;

public final class ItemMessageV2Binding implements ViewBinding {
  /**
   * Typed as FrameLayout, matching the cast in bind.
   */
  private final FrameLayout rootView;

  public final TextView body;

  public final LinearLayout bubble;

  public final ImageView media;

  public final TextView meta;

  public final TextView reactions;

  public final TextView reply;

  public final TextView sender;

  public final LinearLayout storyReplyContainer;

  public final TextView storyReplyText;

  public final ImageView storyReplyThumb;

  private ItemMessageV2Binding(FrameLayout rootView, TextView body,
      LinearLayout bubble, ImageView media, TextView meta,
      TextView reactions, TextView reply, TextView sender,
      LinearLayout storyReplyContainer, TextView storyReplyText,
      ImageView storyReplyThumb) {
    this.rootView = rootView;
    this.body = body;
    this.bubble = bubble;
    this.media = media;
    this.meta = meta;
    this.reactions = reactions;
    this.reply = reply;
    this.sender = sender;
    this.storyReplyContainer = storyReplyContainer;
    this.storyReplyText = storyReplyText;
    this.storyReplyThumb = storyReplyThumb;
  }

  @Override
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Uses no parent and does not attach.
   */
  public static ItemMessageV2Binding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ItemMessageV2Binding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Inflating with false returns the row's own root for bind rather than the parent, and a given
    // parent still supplies layout params.
    View root = inflater.inflate(R.layout.item_message_v2, parent, false);
    if (attachToParent) {
      // Setting attachToParent to true requires a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  public static ItemMessageV2Binding bind(View rootView) {
    // id always holds the view being looked up, so a missing one can be reported by name.
    int id;
    missingId: {
      id = R.id.body;
      TextView body = ViewBindings.findChildViewById(rootView, id);
      if (body == null) {
        break missingId;
      }

      id = R.id.bubble;
      LinearLayout bubble = ViewBindings.findChildViewById(rootView, id);
      if (bubble == null) {
        break missingId;
      }

      id = R.id.media;
      ImageView media = ViewBindings.findChildViewById(rootView, id);
      if (media == null) {
        break missingId;
      }

      id = R.id.meta;
      TextView meta = ViewBindings.findChildViewById(rootView, id);
      if (meta == null) {
        break missingId;
      }

      id = R.id.reactions;
      TextView reactions = ViewBindings.findChildViewById(rootView, id);
      if (reactions == null) {
        break missingId;
      }

      id = R.id.reply;
      TextView reply = ViewBindings.findChildViewById(rootView, id);
      if (reply == null) {
        break missingId;
      }

      id = R.id.sender;
      TextView sender = ViewBindings.findChildViewById(rootView, id);
      if (sender == null) {
        break missingId;
      }

      id = R.id.storyReplyContainer;
      // The three story-reply views are checked last, so a missing one is reported only after all
      // seven earlier views were found.
      LinearLayout storyReplyContainer = ViewBindings.findChildViewById(rootView, id);
      if (storyReplyContainer == null) {
        break missingId;
      }

      id = R.id.storyReplyText;
      TextView storyReplyText = ViewBindings.findChildViewById(rootView, id);
      if (storyReplyText == null) {
        break missingId;
      }

      id = R.id.storyReplyThumb;
      ImageView storyReplyThumb = ViewBindings.findChildViewById(rootView, id);
      if (storyReplyThumb == null) {
        break missingId;
      }

      // The root must be a FrameLayout here, unlike the chat layouts, which use LinearLayout
      // roots. A mismatch throws a ClassCastException.
      return new ItemMessageV2Binding((FrameLayout) rootView, body, bubble, media, meta, reactions,
          reply, sender, storyReplyContainer, storyReplyText, storyReplyThumb);
    }
    // id still holds the failing lookup. For example, a row lacking media reports media even if
    // reactions is also absent, because media is checked first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
