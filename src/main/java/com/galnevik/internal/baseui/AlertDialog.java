/*
 * Shows a dialog fragment whose icon, title, message, picture and up to three buttons are
 * described by a Bundle. The nested Builder fills that Bundle, and show hands it to a fresh
 * instance shown under TAG, allowing state loss. The instance keeps the Bundle from onCreate and
 * reads it in onCreateDialog to configure the platform builder. It attaches a loading picture
 * below the message in onStart and releases it in onDestroy. Button clicks map to exitPositive,
 * exitNegative or exitNeutral.
 */
package com.galnevik.internal.baseui;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.annotation.XmlRes;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.Window;
import android.widget.TextView;

import com.galnevik.internal.baseui.drawables.LoaderDrawable;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

@Keep
@KeepPublicProtectedClassMembers
public final class AlertDialog
extends BaseAlert {

  public static Builder create(@NonNull FragmentManager fm) {
    return new Builder(fm);
  }

  /**
   * Serves as the fragment tag in show and is compared with getTag in onCreateDialog and onClick,
   * so an instance shown under any other tag takes the default branch.
   */
  static final String TAG = "AlertDialog";

  /**
   * Keys shared by Builder, which writes them, and the dialog, which reads them; a part is set
   * only when its key is present, so an omitted with* call leaves that part unset.
   */
  private static final String
      ARG_ICON = "icon",
      ARG_TITLE = "title",
      ARG_TITLE_ARGS = "title_args",
      ARG_MESSAGE = "message",
      ARG_MESSAGE_ARGS = "message_args",
      ARG_PICTURE_SRC = "picture_src",
      ARG_PICTURE_CFG = "picture_cfg",
      ARG_POSITIVE = "positive",
      ARG_NEGATIVE = "negative",
      ARG_NEUTRAL = "neutral";

  /**
   * AlertDialog Builder.
   */
  @Keep
  @KeepPublicProtectedClassMembers
  public static final class Builder {

    @NonNull
    private final FragmentManager mFragmentManager;
    private final Bundle mArguments = new Bundle();
    /**
     * -1 means no request id was chosen; show forwards only other values, so withRequestId(-1)
     * acts as if it was never called.
     */
    private int mRequestId = -1;

    private Builder(@NonNull FragmentManager fm) {
      mFragmentManager = fm;
    }

    public Builder withRequestId(int requestId) {
      mRequestId = requestId;
      return this;
    }

    public Builder withIcon(@DrawableRes int resId) {
      mArguments.putInt(ARG_ICON, resId);
      return this;
    }

    /**
     * With no varargs an empty array is stored, and the resource is then formatted with no
     * arguments; id 0 is reserved as the marker for the literal-text overload.
     */
    public Builder withTitle(@StringRes int resId, Object... args) {
      mArguments.putInt(ARG_TITLE, resId);
      mArguments.putSerializable(ARG_TITLE_ARGS, args);
      return this;
    }

    public Builder withMessage(@StringRes int resId, Object... args) {
      mArguments.putInt(ARG_MESSAGE, resId);
      mArguments.putSerializable(ARG_MESSAGE_ARGS, args);
      return this;
    }

    /**
     * Writing 0 as the title id marks ARG_TITLE_ARGS as literal text rather than format arguments;
     * if both overloads are called, whichever ran last wins.
     */
    public Builder withTitle(@NonNull String text) {
      mArguments.putInt(ARG_TITLE, 0);
      mArguments.putSerializable(ARG_TITLE_ARGS, text);
      return this;
    }

    public Builder withMessage(@NonNull String text) {
      mArguments.putInt(ARG_MESSAGE, 0);
      mArguments.putSerializable(ARG_MESSAGE_ARGS, text);
      return this;
    }

    /**
     * The picture appears only when both keys exist; configId is the XML resource from which
     * onStart builds the LoaderDrawable.
     */
    public Builder withPicture(@NonNull Uri pictureSource, @XmlRes int configId) {
      mArguments.putParcelable(ARG_PICTURE_SRC, pictureSource);
      mArguments.putInt(ARG_PICTURE_CFG, configId);
      return this;
    }

    public Builder withPositiveButton(@StringRes int resId) {
      mArguments.putInt(ARG_POSITIVE, resId);
      return this;
    }

    public Builder withNegativeButton(@StringRes int resId) {
      mArguments.putInt(ARG_NEGATIVE, resId);
      return this;
    }

    public Builder withNeutralButton(@StringRes int resId) {
      mArguments.putInt(ARG_NEUTRAL, resId);
      return this;
    }

    public final void show() {
      final AlertDialog dialog = (AlertDialog) new AlertDialog().withArguments(mArguments);
      if (mRequestId != -1)
        dialog.withRequestId(mRequestId);
      dialog.showAllowingStateLoss(mFragmentManager, TAG);
    }
  }

  /**
   * Set in onCreate and read by onCreateDialog and onStart, so both rely on onCreate having run
   * first.
   */
  private Bundle mArguments = null;
  private LoaderDrawable mPicture = null;

  public AlertDialog() {
    // required empty constructor
  }

  public final void setRequestId(int requestId) {
    withRequestId(requestId);
  }

  @Override
  protected final void onCreate(Context context, Bundle arguments, Bundle savedInstanceState, String initialTag) {
    super.onCreate(context, arguments, savedInstanceState, initialTag);
    mArguments = arguments;
  }

  @Override
  protected final android.support.v7.app.AlertDialog.Builder onCreateDialog(
      android.support.v7.app.AlertDialog.Builder builder, DialogListener listener, LayoutInflater inflater, String tag)
  {
    final android.support.v7.app.AlertDialog.Builder result = super.onCreateDialog(builder, listener, inflater, tag);

    switch (getTag()) {
      default:
        whatTheDialog(getTag());
        break;

      case TAG:
        if (mArguments.containsKey(ARG_ICON))
          builder.setIcon(mArguments.getInt(ARG_ICON));
        // Title and message follow the same rule: id 0 with an args entry shows the literal text,
        // a nonzero id with args is formatted, and an id without args is looked up plainly. For
        // example, a title id with args {5} becomes getString(id, 5).
        if (mArguments.containsKey(ARG_TITLE))
          if (mArguments.containsKey(ARG_TITLE_ARGS))
            if (mArguments.getInt(ARG_TITLE) == 0)
              builder.setTitle(mArguments.getString(ARG_TITLE_ARGS));
            else
              builder.setTitle(getString(mArguments.getInt(ARG_TITLE), (Object[])mArguments.getSerializable(ARG_TITLE_ARGS)));
          else
            builder.setTitle(getString(mArguments.getInt(ARG_TITLE)));
        if (mArguments.containsKey(ARG_MESSAGE))
          if (mArguments.containsKey(ARG_MESSAGE_ARGS))
            if (mArguments.getInt(ARG_MESSAGE) == 0)
              builder.setMessage(mArguments.getString(ARG_MESSAGE_ARGS));
            else
              builder.setMessage(getString(mArguments.getInt(ARG_MESSAGE), (Object[])mArguments.getSerializable(ARG_MESSAGE_ARGS)));
          else
            builder.setMessage(getString(mArguments.getInt(ARG_MESSAGE)));
        // Each present button takes its label from a string resource id and receives the same
        // listener.
        if (mArguments.containsKey(ARG_POSITIVE))
          builder.setPositiveButton(mArguments.getInt(ARG_POSITIVE), listener);
        if (mArguments.containsKey(ARG_NEGATIVE))
          builder.setNegativeButton(mArguments.getInt(ARG_NEGATIVE), listener);
        if (mArguments.containsKey(ARG_NEUTRAL))
          builder.setNeutralButton(mArguments.getInt(ARG_NEUTRAL), listener);
        break;
    }

    return result;
  }

  @Override
  public final void onStart() {
    super.onStart();

    // Runs on every start; if there is no window or no message view, the picture step is skipped.
    final Window window = getDialog().getWindow();
    if (window == null)
      return;

    final TextView message = window.findViewById(android.R.id.message);
    if (message == null)
      return;

    if (mArguments.containsKey(ARG_PICTURE_SRC) && mArguments.containsKey(ARG_PICTURE_CFG)) {
      // A picture from an earlier start is released before it is replaced, so only one drawable is
      // held at a time.
      if (mPicture != null)
        mPicture.release();
      mPicture = LoaderDrawable.createFromXml(getResources(), mArguments.getInt(ARG_PICTURE_CFG), null, message.getId());
      // Placed at intrinsic size as the bottom compound drawable, below the message text.
      message.setCompoundDrawablesWithIntrinsicBounds(null, null, null, mPicture);
      mPicture.load(mArguments.getParcelable(ARG_PICTURE_SRC).toString());
    }
  }

  @Override
  public final void onDestroy() {
    // mPicture is still null when no picture was configured or onStart never reached that step.
    if (mPicture != null)
      mPicture.release();
    super.onDestroy();
  }

  @Override
  protected void onClick(int which, String tag) {
    super.onClick(which, tag);

    switch (getTag()) {
      default:
        whatTheDialog(getTag());
        break;

      case TAG:
        // Only the three standard dialog buttons end the dialog; any other which value goes to
        // whatTheButton.
        switch (which) {
          default:
            whatTheButton(which);
            break;

          case DialogInterface.BUTTON_POSITIVE:
            exitPositive();
            break;

          case DialogInterface.BUTTON_NEGATIVE:
            exitNegative();
            break;

          case DialogInterface.BUTTON_NEUTRAL:
            exitNeutral();
            break;
        }
        break;
    }
  }

}
