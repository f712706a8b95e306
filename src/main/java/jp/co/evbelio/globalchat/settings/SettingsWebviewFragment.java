/*
 * Shows a page from the app's resource host in a WebView, given a path passed at creation. The
 * path travels in the arguments bundle, is joined to the host once the activity is ready, and is
 * loaded. Link clicks are routed: mailto links open a mail app with device details in the body,
 * links off the host open externally, and links on the host load in place.
 */
package jp.co.evbelio.globalchat.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;

import jp.co.evbelio.globalchat.R;
import jp.co.evbelio.globalchat.app.Fragment;
import jp.co.evbelio.globalchat.users.User;

public class SettingsWebviewFragment extends Fragment {

    private static final String TAG = "SettingsWebViewFragment";

    public static final String EXTRA_PATH = "path";

    /**
     * @param path WebView に読み込む内容の PATH
     */
    public static SettingsWebviewFragment newInstance(String path) {
        SettingsWebviewFragment fragment = new SettingsWebviewFragment();
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_PATH, path);
        // Arguments survive the fragment being recreated, unlike a field set here.
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the view itself.
        return inflater.inflate(R.layout.fragment_webview, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);

        final Activity activity = getActivity();
        // Each early return leaves the WebView unloaded instead of failing.
        if (activity == null) return;

        final View view = getView();
        if (view == null) return;

        Bundle bundle = getArguments();
        if (bundle == null) return;

        String path = bundle.getString(EXTRA_PATH);
        final String pageUrl = TextUtils.concat(
                "https://res.chatapp.example",
                File.separator,
                path
        ).toString();
        Log.d(TAG, "URL: " + pageUrl);

        final WebView webView = (WebView) findViewById(R.id.web_view);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true tells the WebView not to load the URL itself; only links on the
                // resource host return false.
                boolean pass = true;
                if (url.startsWith("mailto:")) {
                    // 端末情報を本文に入れてメーラーを開く
                    String versionName = "";
                    try {
                        PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_ACTIVITIES);
                        versionName = packageInfo.versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                    }
                    String version = Build.VERSION.RELEASE;
                    String brand = Build.BRAND;
                    String model = Build.MODEL;
                    String uuid = User.currentUser(activity.getApplicationContext()).getUsername();
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.settings_mail_title));
                    // The body format is filled with the app version, OS release, model, brand and
                    // the user's username, in that order.
                    intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.settings_mail_body_format, versionName, version, model, brand, uuid));
                    startActivity(intent);

                } else if (!url.startsWith("https://res.chatapp.example")) {
                    // ブラウザに飛ぶ処理
                    webView.stopLoading();
                    // Any URL not starting with the resource host goes to an external viewer after
                    // the current load is stopped.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } else {
                    pass = false;
                }
                return pass;
            }
        });
        webView.loadUrl(pageUrl);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Hides the notification action while this page shows, as the settings screen does.
        menu.findItem(R.id.action_notification).setVisible(false);
    }
}
