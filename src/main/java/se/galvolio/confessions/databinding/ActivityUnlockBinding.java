/*
 * Binds the unlock screen: a passphrase field, a status text, and buttons for deleting a config,
 * importing one and unlocking settings. Inflation and binding follow the same path as the other
 * screens: inflate, then bind. Lookups run in a fixed order, and the first absent view stops the
 * process with an exception. A returned binding therefore always has every field set.
 */
package se.galvolio.confessions.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import se.galvolio.confessions.R;

public final class ActivityUnlockBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button deleteConfig;

  @NonNull
  public final Button importConfig;

  @NonNull
  public final ConstraintLayout main;

  @NonNull
  public final EditText passphrase;

  @NonNull
  public final TextView status;

  @NonNull
  public final Button unlockSettings;

  /**
   * Private; bind is the only caller and passes views it has already found.
   */
  private ActivityUnlockBinding(@NonNull ConstraintLayout rootView, @NonNull Button deleteConfig,
      @NonNull Button importConfig, @NonNull ConstraintLayout main, @NonNull EditText passphrase,
      @NonNull TextView status, @NonNull Button unlockSettings) {
    this.rootView = rootView;
    this.deleteConfig = deleteConfig;
    this.importConfig = importConfig;
    this.main = main;
    this.passphrase = passphrase;
    this.status = status;
    this.unlockSettings = unlockSettings;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityUnlockBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityUnlockBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is left false here; the caller's flag is honoured separately by addView.
    View root = inflater.inflate(R.layout.activity_unlock, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityUnlockBinding bind(@NonNull View rootView) {
    int id;
    // Falling off the end of this block means a lookup returned null.
    missingId: {
      id = R.id.deleteConfig;
      Button deleteConfig = ViewBindings.findChildViewById(rootView, id);
      if (deleteConfig == null) {
        break missingId;
      }

      id = R.id.importConfig;
      Button importConfig = ViewBindings.findChildViewById(rootView, id);
      if (importConfig == null) {
        break missingId;
      }

      // The root doubles as main without any lookup, which requires the layout's top-level element
      // to be a ConstraintLayout.
      ConstraintLayout main = (ConstraintLayout) rootView;

      // If the layout lacked this field but had deleteConfig and importConfig, id would equal
      // R.id.passphrase at the break, and that name would appear in the message.
      id = R.id.passphrase;
      EditText passphrase = ViewBindings.findChildViewById(rootView, id);
      if (passphrase == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.unlockSettings;
      Button unlockSettings = ViewBindings.findChildViewById(rootView, id);
      if (unlockSettings == null) {
        break missingId;
      }

      return new ActivityUnlockBinding((ConstraintLayout) rootView, deleteConfig, importConfig,
          main, passphrase, status, unlockSettings);
    }
    // The message reports the resource name rather than the raw integer id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
