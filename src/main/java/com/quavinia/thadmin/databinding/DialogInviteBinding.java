/*
 * Holds typed references to the invite dialog's root LinearLayout and its five child views, each
 * looked up by id once in the private constructor. The static inflate is the only way to build
 * one, and getRoot gives the caller the root to show.
 */
package com.quavinia.thadmin.databinding;

import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.quavinia.thadmin.R;

/** View binding for res/layout/dialog_invite.xml, in the form the build tools generate. */
public final class DialogInviteBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button copyBtn;

  @NonNull
  public final Button doneBtn;

  @NonNull
  public final TextView inviteLink;

  @NonNull
  public final TextView meetingNo;

  @NonNull
  public final ImageView qrImage;

  private DialogInviteBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
    this.copyBtn = rootView.findViewById(R.id.copyBtn);
    this.doneBtn = rootView.findViewById(R.id.doneBtn);
    this.inviteLink = rootView.findViewById(R.id.inviteLink);
    this.meetingNo = rootView.findViewById(R.id.meetingNo);
    this.qrImage = rootView.findViewById(R.id.qrImage);
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogInviteBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflated with no parent and not attached, so the caller places the root; the cast requires
    // the layout's root element to be a LinearLayout.
    return new DialogInviteBinding((LinearLayout) inflater.inflate(R.layout.dialog_invite, null, false));
  }
}
