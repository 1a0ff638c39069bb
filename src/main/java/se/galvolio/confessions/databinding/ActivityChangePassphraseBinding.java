/*
 * Holds typed references to the views of the change-passphrase layout. inflate builds the view
 * tree from the layout resource and hands its root to bind. bind looks up each child by id and
 * either returns a binding holding all of them or throws, naming the first id it could not find.
 * The root must be a ConstraintLayout and is exposed both through getRoot and as the main field.
 * Every field is final and set once in the private constructor.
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

public final class ActivityChangePassphraseBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView imageView2;

  @NonNull
  public final Button importConfig;

  @NonNull
  public final TextView importStatus;

  @NonNull
  public final ConstraintLayout main;

  @NonNull
  public final EditText originalPassphrase;

  @NonNull
  public final EditText userPassphrase1;

  @NonNull
  public final EditText userPassphrase2;

  /**
   * Private, so instances come only from bind, after every required view has been found.
   */
  private ActivityChangePassphraseBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView imageView2, @NonNull Button importConfig, @NonNull TextView importStatus,
      @NonNull ConstraintLayout main, @NonNull EditText originalPassphrase,
      @NonNull EditText userPassphrase1, @NonNull EditText userPassphrase2) {
    this.rootView = rootView;
    this.imageView2 = imageView2;
    this.importConfig = importConfig;
    this.importStatus = importStatus;
    this.main = main;
    this.originalPassphrase = originalPassphrase;
    this.userPassphrase1 = userPassphrase1;
    this.userPassphrase2 = userPassphrase2;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityChangePassphraseBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChangePassphraseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument is always false. The parent, if any, only supplies layout parameters for
    // the inflated root, and attaching is left to the check below.
    View root = inflater.inflate(R.layout.activity_change_passphrase, parent, false);
    // When attachToParent is true the parent must not be null, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityChangePassphraseBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its id before searching and breaks out of this labeled block on a null
    // result. After the block, id therefore holds the first missing id in lookup order. For
    // example, if import_status is absent, imageView2 and importConfig were found first, and the
    // message reports import_status.
    missingId: {
      id = R.id.imageView2;
      ImageView imageView2 = ViewBindings.findChildViewById(rootView, id);
      if (imageView2 == null) {
        break missingId;
      }

      id = R.id.import_config;
      Button importConfig = ViewBindings.findChildViewById(rootView, id);
      if (importConfig == null) {
        break missingId;
      }

      id = R.id.import_status;
      TextView importStatus = ViewBindings.findChildViewById(rootView, id);
      if (importStatus == null) {
        break missingId;
      }

      ConstraintLayout main = (ConstraintLayout) rootView;

      id = R.id.original_passphrase;
      EditText originalPassphrase = ViewBindings.findChildViewById(rootView, id);
      if (originalPassphrase == null) {
        break missingId;
      }

      id = R.id.user_passphrase_1;
      EditText userPassphrase1 = ViewBindings.findChildViewById(rootView, id);
      if (userPassphrase1 == null) {
        break missingId;
      }

      id = R.id.user_passphrase_2;
      EditText userPassphrase2 = ViewBindings.findChildViewById(rootView, id);
      if (userPassphrase2 == null) {
        break missingId;
      }

      return new ActivityChangePassphraseBinding((ConstraintLayout) rootView, imageView2,
          importConfig, importStatus, main, originalPassphrase, userPassphrase1, userPassphrase2);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
