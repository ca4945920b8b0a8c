/*
 * Holds typed references to the views of the fragment_chat_list_v2 layout: three filter TextViews,
 * a RecyclerView, a SwipeRefreshLayout and a search EditText. inflate builds the layout and passes
 * its root to bind. bind looks up each required child by id and either returns a binding holding
 * all six or throws naming the first id it could not find. The references are resolved once, so
 * callers read fields instead of searching the view tree again.
 */
package com.quanoro.nativeapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.quanoro.nativeapp.R;

public final class FragmentChatListV2Binding implements ViewBinding {
  private final LinearLayout rootView;

  public final TextView filterAll;

  public final TextView filterPinned;

  public final TextView filterUnread;

  public final RecyclerView list;

  public final SwipeRefreshLayout refresh;

  public final EditText search;

  private FragmentChatListV2Binding(LinearLayout rootView, TextView filterAll,
      TextView filterPinned, TextView filterUnread,
      RecyclerView list, SwipeRefreshLayout refresh,
      EditText search) {
    this.rootView = rootView;
    this.filterAll = filterAll;
    this.filterPinned = filterPinned;
    this.filterUnread = filterUnread;
    this.list = list;
    this.refresh = refresh;
    this.search = search;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container and is not
   * attached.
   */
  public static FragmentChatListV2Binding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static FragmentChatListV2Binding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Passing false makes the inflater return the layout's own root rather than the parent, which
    // is what bind needs. The parent, if given, still supplies layout params, and attaching is
    // done by hand below.
    View root = inflater.inflate(R.layout.fragment_chat_list_v2, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  public static FragmentChatListV2Binding bind(View rootView) {
    // id always holds the view being looked up, so a missing one can be reported by name.
    int id;
    missingId: {
      id = R.id.filterAll;
      TextView filterAll = ViewBindings.findChildViewById(rootView, id);
      if (filterAll == null) {
        break missingId;
      }

      id = R.id.filterPinned;
      TextView filterPinned = ViewBindings.findChildViewById(rootView, id);
      if (filterPinned == null) {
        break missingId;
      }

      id = R.id.filterUnread;
      TextView filterUnread = ViewBindings.findChildViewById(rootView, id);
      if (filterUnread == null) {
        break missingId;
      }

      id = R.id.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.refresh;
      SwipeRefreshLayout refresh = ViewBindings.findChildViewById(rootView, id);
      if (refresh == null) {
        break missingId;
      }

      id = R.id.search;
      EditText search = ViewBindings.findChildViewById(rootView, id);
      if (search == null) {
        break missingId;
      }

      // The root must be a LinearLayout; any other root type fails this cast with a
      // ClassCastException.
      return new FragmentChatListV2Binding((LinearLayout) rootView, filterAll, filterPinned,
          filterUnread, list, refresh, search);
    }
    // Reached only through a break, with id still set to the lookup that returned null. For
    // example, if refresh is absent, the message names the refresh resource rather than search,
    // which is checked later.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
