/*
 * Wraps the main screen's layout: the dial, group and logout buttons, the identity and
 * notifyMessage texts, the peer input field and an image. Callers either inflate the layout
 * through one of the two inflate overloads or pass an existing root to bind. Both routes end in
 * bind, which resolves every child by id and fails with a NullPointerException naming the first
 * absent view. Nothing can be rebound after construction.
 */
package se.galvolio.confessions.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import se.galvolio.confessions.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button dial;

  @NonNull
  public final Button group;

  @NonNull
  public final TextView identity;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final Button logout;

  @NonNull
  public final ConstraintLayout main;

  @NonNull
  public final TextView notifyMessage;

  @NonNull
  public final EditText peer;

  /**
   * Reached only from bind. All nine arguments are already checked to be non-null there.
   */
  private ActivityMainBinding(@NonNull ConstraintLayout rootView, @NonNull Button dial,
      @NonNull Button group, @NonNull TextView identity, @NonNull ImageView imageView,
      @NonNull Button logout, @NonNull ConstraintLayout main, @NonNull TextView notifyMessage,
      @NonNull EditText peer) {
    this.rootView = rootView;
    this.dial = dial;
    this.group = group;
    this.identity = identity;
    this.imageView = imageView;
    this.logout = logout;
    this.main = main;
    this.notifyMessage = notifyMessage;
    this.peer = peer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false lets a supplied parent set the root's layout parameters
    // without adding the root to it. addView below attaches it only when asked, and a null parent
    // with attachToParent true fails there.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Holds the id currently being looked up, so the code after the labeled block can report which
    // view was missing.
    int id;
    missingId: {
      id = R.id.dial;
      Button dial = ViewBindings.findChildViewById(rootView, id);
      if (dial == null) {
        break missingId;
      }

      id = R.id.group;
      Button group = ViewBindings.findChildViewById(rootView, id);
      if (group == null) {
        break missingId;
      }

      id = R.id.identity;
      TextView identity = ViewBindings.findChildViewById(rootView, id);
      if (identity == null) {
        break missingId;
      }

      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.logout;
      Button logout = ViewBindings.findChildViewById(rootView, id);
      if (logout == null) {
        break missingId;
      }

      // main is not looked up. It is the root itself cast to ConstraintLayout, so main and
      // getRoot() refer to the same object. A root of another type fails here with a
      // ClassCastException.
      ConstraintLayout main = (ConstraintLayout) rootView;

      id = R.id.notifyMessage;
      TextView notifyMessage = ViewBindings.findChildViewById(rootView, id);
      if (notifyMessage == null) {
        break missingId;
      }

      id = R.id.peer;
      EditText peer = ViewBindings.findChildViewById(rootView, id);
      if (peer == null) {
        break missingId;
      }

      return new ActivityMainBinding((ConstraintLayout) rootView, dial, group, identity, imageView,
          logout, main, notifyMessage, peer);
    }
    // getResourceName turns the numeric id back into its full resource name for the exception
    // message. This runs only when a break has left the block.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
