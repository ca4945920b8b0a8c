/*
 * Holds typed references to the fourteen required child views of the fragment_chat_v2 layout.
 * Among them are the header buttons, the message RecyclerView, the reply banner with its sender
 * and text, the input field and the send button. inflate builds the layout and hands its root to
 * bind. bind checks the ids one at a time in a fixed order and stops at the first absent one, so a
 * layout with several missing views reports only the earliest of them. A successful bind yields a
 * binding whose fields are all non-null.
 */
package com.quanoro.nativeapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.quanoro.nativeapp.R;

public final class FragmentChatV2Binding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, typed as LinearLayout so callers need no cast.
   */
  private final LinearLayout rootView;

  public final ImageButton attach;

  public final ImageButton audioCall;

  public final ImageButton back;

  public final ImageButton closeReply;

  public final EditText input;

  public final ImageButton jumpBottom;

  public final RecyclerView list;

  public final LinearLayout replyBanner;

  public final TextView replySender;

  public final TextView replyText;

  public final ImageButton send;

  public final TextView title;

  public final TextView typing;

  public final ImageButton videoCall;

  private FragmentChatV2Binding(LinearLayout rootView, ImageButton attach,
      ImageButton audioCall, ImageButton back, ImageButton closeReply,
      EditText input, ImageButton jumpBottom, RecyclerView list,
      LinearLayout replyBanner, TextView replySender,
      TextView replyText, ImageButton send, TextView title,
      TextView typing, ImageButton videoCall) {
    this.rootView = rootView;
    this.attach = attach;
    this.audioCall = audioCall;
    this.back = back;
    this.closeReply = closeReply;
    this.input = input;
    this.jumpBottom = jumpBottom;
    this.list = list;
    this.replyBanner = replyBanner;
    this.replySender = replySender;
    this.replyText = replyText;
    this.send = send;
    this.title = title;
    this.typing = typing;
    this.videoCall = videoCall;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Convenience form with no parent container and no attaching.
   */
  public static FragmentChatV2Binding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static FragmentChatV2Binding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Inflating with false returns the layout's own root for bind instead of the parent. The
    // parent, when present, still provides layout params, and attaching happens separately below.
    View root = inflater.inflate(R.layout.fragment_chat_v2, parent, false);
    if (attachToParent) {
      // A null parent combined with attachToParent true fails here.
      parent.addView(root);
    }
    return bind(root);
  }

  public static FragmentChatV2Binding bind(View rootView) {
    // id always holds the view being looked up, so a missing one can be reported by name.
    int id;
    // The checks run in alphabetical order of field name, from attach to videoCall. That order
    // decides which id is reported when more than one view is absent.
    missingId: {
      id = R.id.attach;
      ImageButton attach = ViewBindings.findChildViewById(rootView, id);
      if (attach == null) {
        break missingId;
      }

      id = R.id.audioCall;
      ImageButton audioCall = ViewBindings.findChildViewById(rootView, id);
      if (audioCall == null) {
        break missingId;
      }

      id = R.id.back;
      ImageButton back = ViewBindings.findChildViewById(rootView, id);
      if (back == null) {
        break missingId;
      }

      id = R.id.closeReply;
      ImageButton closeReply = ViewBindings.findChildViewById(rootView, id);
      if (closeReply == null) {
        break missingId;
      }

      id = R.id.input;
      EditText input = ViewBindings.findChildViewById(rootView, id);
      if (input == null) {
        break missingId;
      }

      id = R.id.jumpBottom;
      ImageButton jumpBottom = ViewBindings.findChildViewById(rootView, id);
      if (jumpBottom == null) {
        break missingId;
      }

      id = R.id.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.replyBanner;
      // replyBanner is fetched as a LinearLayout, so the view carrying this id in the layout must
      // be of that type for the assignment to succeed.
      LinearLayout replyBanner = ViewBindings.findChildViewById(rootView, id);
      if (replyBanner == null) {
        break missingId;
      }

      id = R.id.replySender;
      TextView replySender = ViewBindings.findChildViewById(rootView, id);
      if (replySender == null) {
        break missingId;
      }

      id = R.id.replyText;
      TextView replyText = ViewBindings.findChildViewById(rootView, id);
      if (replyText == null) {
        break missingId;
      }

      id = R.id.send;
      ImageButton send = ViewBindings.findChildViewById(rootView, id);
      if (send == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.typing;
      TextView typing = ViewBindings.findChildViewById(rootView, id);
      if (typing == null) {
        break missingId;
      }

      id = R.id.videoCall;
      ImageButton videoCall = ViewBindings.findChildViewById(rootView, id);
      if (videoCall == null) {
        break missingId;
      }

      // The cast requires the inflated root to be a LinearLayout. All fourteen children are known
      // to be non-null at this point.
      return new FragmentChatV2Binding((LinearLayout) rootView, attach, audioCall, back,
          closeReply, input, jumpBottom, list, replyBanner, replySender, replyText, send, title,
          typing, videoCall);
    }
    // getResourceName turns the numeric id into its full resource name for the message. For
    // example, a layout lacking both typing and videoCall reports only typing, since typing is
    // checked first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
