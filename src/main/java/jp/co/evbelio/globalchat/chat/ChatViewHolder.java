/*
 * Looks up a chat row's child views by id once and keeps them in one object, then styles that row
 * as sent or received. createViewHolder must run first on an inflated row that holds these ids,
 * because setAlignment reads the layout params of six of the cached views. setAlignment picks a
 * tinted bubble background and sets START or END layout gravity on those six views. The casts to
 * LinearLayout.LayoutParams need the parent of each of those six views to be a LinearLayout.
 */
package jp.co.evbelio.globalchat.chat;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.co.evbelio.globalchat.R;

public class ChatViewHolder {

  /**
   * setAlignment changes the gravity of messageText, messageReplyText, messageNicknameText and
   * messageBottomText, but never touches messageTopText.
   */
  public TextView messageText;
  public TextView messageReplyText;
  public TextView messageNicknameText;
  public TextView messageTopText;
  public TextView messageBottomText;
  public LinearLayout messageContent;
  public LinearLayout messageBackground;
  public RelativeLayout messageImageContainer;

  /**
   * setAlignment does not change these icon and flag views; only createViewHolder assigns them.
   */
  public ImageView leftUserIcon;
  public ImageView leftUserFlag;
  public ImageView rightUserIcon;
  public ImageView rightUserFlag;
  public ImageView messageImage;
  public ImageView messagePlayIcon;

  /**
   * findViewById returns null when the id is not in the view's tree, and casting null succeeds, so
   * a missing id leaves a null field without failing here. If that field is one of the six
   * setAlignment uses, the NullPointerException appears later, in setAlignment. A view whose id
   * matches but whose type differs throws ClassCastException here.
   */
  public static ChatViewHolder createViewHolder(View view) {
    ChatViewHolder viewHolder = new ChatViewHolder();
    viewHolder.messageText = (TextView) view.findViewById(R.id.message_text);
    viewHolder.messageReplyText = (TextView) view.findViewById(R.id.message_reply_text);
    viewHolder.messageNicknameText = (TextView) view.findViewById(R.id.message_nickname_text);
    viewHolder.messageTopText = (TextView) view.findViewById(R.id.message_top_text);
    viewHolder.messageBottomText = (TextView) view.findViewById(R.id.message_bottom_text);
    viewHolder.messageContent = (LinearLayout) view.findViewById(R.id.message_content);
    viewHolder.messageBackground = (LinearLayout) view.findViewById(R.id.message_background);
    viewHolder.messageImageContainer = (RelativeLayout) view.findViewById(R.id.message_image_container);

    viewHolder.leftUserIcon = (ImageView) view.findViewById(R.id.message_left_user_icon);
    viewHolder.leftUserFlag = (ImageView) view.findViewById(R.id.message_left_user_flag);
    viewHolder.rightUserIcon = (ImageView) view.findViewById(R.id.message_right_user_icon);
    viewHolder.rightUserFlag = (ImageView) view.findViewById(R.id.message_right_user_flag);
    viewHolder.messageImage = (ImageView) view.findViewById(R.id.message_image);
    viewHolder.messagePlayIcon = (ImageView) view.findViewById(R.id.message_play_icon);

    return viewHolder;
  }

  /**
   * Callers reuse one holder across rows, so both branches set the same six views; any view added
   * to only one branch would keep the previous row's state. isMine picks the drawable and side,
   * and isOwn picks the tint.
   */
  public static void setAlignment(final Context context, ChatViewHolder viewHolder, boolean isMine, boolean isOwn) {
    // isMine picks the drawable resource and isOwn picks the tint. For example, isMine=true and
    // isOwn=false gives out_message_bg tinted chat_bubble_gray, with gravity END.
    Drawable background;
    if (isMine) {
      if (isOwn) {
        background = context.getResources().getDrawable(R.drawable.out_message_bg);
        // SRC_ATOP paints the tint only where the drawable already has pixels, so the bubble keeps
        // its shape and transparent edges but takes the new color.
        background.setColorFilter(context.getResources().getColor(R.color.app_blue), PorterDuff.Mode.SRC_ATOP);
      } else {
        background = context.getResources().getDrawable(R.drawable.out_message_bg);
        background.setColorFilter(context.getResources().getColor(R.color.chat_bubble_gray), PorterDuff.Mode.SRC_ATOP);
      }
      viewHolder.messageBackground.setBackgroundDrawable(background);

      // Gravity here is the child's layout gravity inside its LinearLayout parent. END puts the
      // view on the right in left-to-right layouts and on the left in right-to-left ones.
      LinearLayout.LayoutParams layoutBackParams = (LinearLayout.LayoutParams) viewHolder.messageBackground.getLayoutParams();
      layoutBackParams.gravity = Gravity.END;
      // Changing the params object alone does not ask for a new layout; setLayoutParams makes the
      // parent lay the view out again with the new gravity.
      viewHolder.messageBackground.setLayoutParams(layoutBackParams);

      LinearLayout.LayoutParams layoutImageParams = (LinearLayout.LayoutParams) viewHolder.messageImageContainer.getLayoutParams();
      layoutImageParams.gravity = Gravity.END;
      viewHolder.messageImageContainer.setLayoutParams(layoutImageParams);

      LinearLayout.LayoutParams layoutTextParams = (LinearLayout.LayoutParams) viewHolder.messageText.getLayoutParams();
      layoutTextParams.gravity = Gravity.END;
      viewHolder.messageText.setLayoutParams(layoutTextParams);

      LinearLayout.LayoutParams layoutReplyParams = (LinearLayout.LayoutParams) viewHolder.messageReplyText.getLayoutParams();
      layoutReplyParams.gravity = Gravity.END;
      viewHolder.messageReplyText.setLayoutParams(layoutReplyParams);

      LinearLayout.LayoutParams layoutNicknameParams = (LinearLayout.LayoutParams) viewHolder.messageNicknameText.getLayoutParams();
      layoutNicknameParams.gravity = Gravity.END;
      viewHolder.messageNicknameText.setLayoutParams(layoutNicknameParams);

      LinearLayout.LayoutParams layoutBottomParams = (LinearLayout.LayoutParams) viewHolder.messageBottomText.getLayoutParams();
      layoutBottomParams.gravity = Gravity.END;
      viewHolder.messageBottomText.setLayoutParams(layoutBottomParams);
    } else {
      // Mirrors the isMine branch, using in_message_bg and START. The tint colors are the same, so
      // only the side and the bubble shape tell sent and received rows apart.
      if (isOwn) {
        background = context.getResources().getDrawable(R.drawable.in_message_bg);
        background.setColorFilter(context.getResources().getColor(R.color.app_blue), PorterDuff.Mode.SRC_ATOP);
      } else {
        background = context.getResources().getDrawable(R.drawable.in_message_bg);
        background.setColorFilter(context.getResources().getColor(R.color.chat_bubble_gray), PorterDuff.Mode.SRC_ATOP);
      }
      viewHolder.messageBackground.setBackgroundDrawable(background);

      LinearLayout.LayoutParams layoutBackParams = (LinearLayout.LayoutParams) viewHolder.messageBackground.getLayoutParams();
      layoutBackParams.gravity = Gravity.START;
      viewHolder.messageBackground.setLayoutParams(layoutBackParams);

      LinearLayout.LayoutParams layoutImageParams = (LinearLayout.LayoutParams) viewHolder.messageImageContainer.getLayoutParams();
      layoutImageParams.gravity = Gravity.START;
      viewHolder.messageImageContainer.setLayoutParams(layoutImageParams);

      LinearLayout.LayoutParams layoutTextParams = (LinearLayout.LayoutParams) viewHolder.messageText.getLayoutParams();
      layoutTextParams.gravity = Gravity.START;
      viewHolder.messageText.setLayoutParams(layoutTextParams);

      LinearLayout.LayoutParams layoutReplyParams = (LinearLayout.LayoutParams) viewHolder.messageReplyText.getLayoutParams();
      layoutReplyParams.gravity = Gravity.START;
      viewHolder.messageReplyText.setLayoutParams(layoutReplyParams);

      LinearLayout.LayoutParams layoutNicknameParams = (LinearLayout.LayoutParams) viewHolder.messageNicknameText.getLayoutParams();
      layoutNicknameParams.gravity = Gravity.START;
      viewHolder.messageNicknameText.setLayoutParams(layoutNicknameParams);

      LinearLayout.LayoutParams layoutBottomParams = (LinearLayout.LayoutParams) viewHolder.messageBottomText.getLayoutParams();
      layoutBottomParams.gravity = Gravity.START;
      viewHolder.messageBottomText.setLayoutParams(layoutBottomParams);
    }
  }
}
