/*
 * Starts the app's process-wide services once, when the process is created. It sets up a Google
 * Analytics tracker exposed through public static fields, migrates the schema of the message Realm
 * file, and starts a master-data sync and an unsubscribe from chat rooms. It also initializes the
 * tutorial and people-search singletons with the application context.
 */
package jp.co.evbelio.globalchat;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import io.realm.Realm;

import java.io.File;

import jp.co.evbelio.globalchat.api.MasterDataApiClient;
import jp.co.evbelio.globalchat.chat.ChatClient;
import jp.co.evbelio.globalchat.chat.Message;
import jp.co.evbelio.globalchat.people.PeopleSearchParameters;
import jp.co.evbelio.globalchat.realm.Migration;

import rx.functions.Actions;

public class Application extends android.app.Application {

    private static String GOOGLE_ANALYTICS_ID = "UA-00000000-0";
    private static String METAPS_ANALYTICS_ID = "YOUR_METAPS_APP_ID";

    public static GoogleAnalytics analytics;
    public static Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();

        // analytics
        analytics = GoogleAnalytics.getInstance(this);
        // Stored hits are dispatched every 1800 seconds, that is, every 30 minutes.
        analytics.setLocalDispatchPeriod(1800);
        tracker = analytics.newTracker(GOOGLE_ANALYTICS_ID);
        tracker.enableExceptionReporting(true);
        tracker.enableAdvertisingIdCollection(true);
        tracker.enableAutoActivityTracking(true);

        // メッセージDBのスキーマを移行
        String path = new File(this.getFilesDir(), Message.MESSAGEDATA_FILE_NEME).getAbsolutePath();
        // Runs in Application.onCreate, which comes before any activity is created, so the file is
        // migrated before screens can open it.
        Realm.migrateRealmAtPath(path, new Migration());

        // マスターデータを取得
        MasterDataApiClient masterDataApiClient = MasterDataApiClient.getInstance(getApplicationContext());
        // The empty handlers start the call and discard its result and errors.
        masterDataApiClient.syncToServer().subscribe(Actions.empty(), Actions.empty());

        // chat_roomの購読を解除
        ChatClient chatClient = ChatClient.getInstance(getApplicationContext());
        // Only starts the unsubscribe call; its outcome is not used.
        chatClient.unsubscribeChatRooms().subscribe();

        TutorialV2Manager.sharedInstance().initialize(getApplicationContext());
        PeopleSearchParameters.sharedInstance().initialize(getApplicationContext());
    }
}
