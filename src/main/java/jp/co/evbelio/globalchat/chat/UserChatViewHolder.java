/*
 * Holds the views of one chat row, looked up once by id when the row is created, so the adapter
 * can fill them on every bind without repeated lookups. setAlignment restyles the row for sender
 * or receiver. It picks the outgoing or incoming bubble drawable, tints it blue or gray, and moves
 * the bubble, image and text views to the end or start edge of their parent.
 */
package jp.co.evbelio.globalchat.chat;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.co.evbelio.globalchat.R;

/**
 * Fields are public so the adapter sets text, visibility and listeners on them directly.
 */
public class UserChatViewHolder extends RecyclerView.ViewHolder {

  public TextView messageText;
  public TextView messageReplyText;
  public TextView messageNicknameText;
  public TextView messageTopText;
  public TextView messageBottomText;
  public LinearLayout messageContent;
  public LinearLayout messageBackground;
  public RelativeLayout messageImageContainer;
  public ImageView leftUserIcon;
  public ImageView leftUserFlag;
  public ImageView rightUserIcon;
  public ImageView rightUserFlag;
  public ImageView messageImage;
  public ImageView messagePlayIcon;

  /**
   * Each lookup is cast to a fixed type, so list_item_chat_message must contain every one of these
   * ids with a matching view class.
   */
  public UserChatViewHolder(final View itemView) {
    super(itemView);

    messageText = (TextView) itemView.findViewById(R.id.message_text);
    messageReplyText = (TextView) itemView.findViewById(R.id.message_reply_text);
    messageNicknameText = (TextView) itemView.findViewById(R.id.message_nickname_text);
    messageTopText = (TextView) itemView.findViewById(R.id.message_top_text);
    messageBottomText = (TextView) itemView.findViewById(R.id.message_bottom_text);
    messageContent = (LinearLayout) itemView.findViewById(R.id.message_content);
    messageBackground = (LinearLayout) itemView.findViewById(R.id.message_background);
    messageImageContainer =
        (RelativeLayout) itemView.findViewById(R.id.message_image_container);
    leftUserIcon =
        (ImageView) itemView.findViewById(R.id.message_left_user_icon);
    leftUserFlag =
        (ImageView) itemView.findViewById(R.id.message_left_user_flag);
    rightUserIcon =
        (ImageView) itemView.findViewById(R.id.message_right_user_icon);
    rightUserFlag =
        (ImageView) itemView.findViewById(R.id.message_right_user_flag);
    messageImage =
        (ImageView) itemView.findViewById(R.id.message_image);
    messagePlayIcon =
        (ImageView) itemView.findViewById(R.id.message_play_icon);
  }

  /**
   * isSender picks out_message_bg with END gravity, otherwise in_message_bg with START gravity;
   * isOwn picks only the tint, app_blue when true and chat_bubble_gray when false. All six views
   * are set in both branches, so a recycled row never keeps the previous alignment.
   */
  public void setAlignment(Context context, boolean isSender, boolean isOwn) {
    if (isSender) {

      Drawable drawable = null;
      if (isOwn) {
        drawable = context.getResources().getDrawable(R.drawable.out_message_bg);
        // SRC_ATOP paints the tint only where the bubble drawable is opaque, so its shape stays
        // and only its color changes.
        drawable.setColorFilter(context.getResources().getColor(R.color.app_blue), PorterDuff.Mode.SRC_ATOP);
      } else {
        drawable = context.getResources().getDrawable(R.drawable.out_message_bg);
        drawable.setColorFilter(context.getResources().getColor(R.color.chat_bubble_gray), PorterDuff.Mode.SRC_ATOP);
      }
      messageBackground.setBackgroundDrawable(drawable);

      // The casts require each view to sit directly in a LinearLayout, because layout_gravity here
      // is a LinearLayout parameter. Setting the params back requests a new layout with the
      // changed gravity.
      LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) messageBackground.getLayoutParams();
      layoutParams.gravity = Gravity.END;
      messageBackground.setLayoutParams(layoutParams);

      layoutParams = (LinearLayout.LayoutParams) messageImageContainer.getLayoutParams();
      layoutParams.gravity = Gravity.END;
      messageImageContainer.setLayoutParams(layoutParams);

      layoutParams = (LinearLayout.LayoutParams) messageText.getLayoutParams();
      layoutParams.gravity = Gravity.END;
      messageText.setLayoutParams(layoutParams);

      layoutParams = (LinearLayout.LayoutParams) messageReplyText.getLayoutParams();
      layoutParams.gravity = Gravity.END;
      messageReplyText.setLayoutParams(layoutParams);

      layoutParams = (LinearLayout.LayoutParams) messageNicknameText.getLayoutParams();
      layoutParams.gravity = Gravity.END;
      messageNicknameText.setLayoutParams(layoutParams);

      layoutParams = (LinearLayout.LayoutParams) messageBottomText.getLayoutParams();
      layoutParams.gravity = Gravity.END;
      messageBottomText.setLayoutParams(layoutParams);
    } else {
      // Mirror of the sender branch: the incoming bubble shape with the same tint rule, with every
      // view placed at the start edge.
      Drawable drawable = null;
      if (isOwn) {
        drawable = context.getResources().getDrawable(R.drawable.in_message_bg);
        drawable.setColorFilter(context.getResources().getColor(R.color.app_blue), PorterDuff.Mode.SRC_ATOP);
      } else {
        drawable = context.getResources().getDrawable(R.drawable.in_message_bg);
        drawable.setColorFilter(context.getResources().getColor(R.color.chat_bubble_gray), PorterDuff.Mode.SRC_ATOP);
      }
      messageBackground.setBackgroundDrawable(drawable);

      LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) messageBackground.getLayoutParams();
      layoutParams.gravity = Gravity.START;
      messageBackground.setLayoutParams(layoutParams);

      layoutParams = (LinearLayout.LayoutParams) messageImageContainer.getLayoutParams();
      layoutParams.gravity = Gravity.START;
      messageImageContainer.setLayoutParams(layoutParams);

      layoutParams = (LinearLayout.LayoutParams) messageText.getLayoutParams();
      layoutParams.gravity = Gravity.START;
      messageText.setLayoutParams(layoutParams);

      layoutParams = (LinearLayout.LayoutParams) messageReplyText.getLayoutParams();
      layoutParams.gravity = Gravity.START;
      messageReplyText.setLayoutParams(layoutParams);

      layoutParams = (LinearLayout.LayoutParams) messageNicknameText.getLayoutParams();
      layoutParams.gravity = Gravity.START;
      messageNicknameText.setLayoutParams(layoutParams);

      layoutParams = (LinearLayout.LayoutParams) messageBottomText.getLayoutParams();
      layoutParams.gravity = Gravity.START;
      messageBottomText.setLayoutParams(layoutParams);
    }
  }
}
