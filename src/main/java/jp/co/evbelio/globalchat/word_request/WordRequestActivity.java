package jp.co.evbelio.globalchat.word_request;

import android.content.Context;
import android.content.Intent;

import jp.co.evbelio.globalchat.MainActivity;

/**
 * The word request screen: MainActivity opened on its word request menu, as its own activity so
 * the drawer can tell it apart (see MainActivity's navigation listener).
 */
public class WordRequestActivity extends MainActivity {

    public static void launch(Context context) {
        Intent intent = new Intent(context, WordRequestActivity.class);
        intent.putExtra(EXTRA_MENU_KEY, MENU_WORD_REQUEST);
        context.startActivity(intent);
    }
}
