/*
 * Shows the splash layout, then after one second routes on TutorialV2Manager's state. The default
 * state opens MainActivity and closes this screen. The tutorial and registration states instead
 * swap TutorialFragment or RegisterFragment into R.id.container. onCreate builds the task,
 * onResume posts it and onPause cancels it, so the delay restarts from zero whenever the screen
 * returns before the task has run.
 */
package jp.co.evbelio.globalchat;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import jp.co.evbelio.globalchat.tutorial.RegisterFragment;
import jp.co.evbelio.globalchat.tutorial.TutorialFragment;

public class SplashActivity extends AppCompatActivity {

    private static final long SPLASH_TIME = 1000;

    private Handler hdl;

    /**
     * The screen switch, until it has run. onResume posts it and onPause takes it back, so it
     * waits only while this screen is shown.
     */
    private Runnable splashTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // 1000ミリ秒後に画面切替
        hdl = new Handler(getMainLooper());
        splashTask = new Runnable() {
            public void run() {
                // Cleared first so that, in the fragment cases where this activity stays open, a
                // later onResume finds null and does not swap the fragment in again.
                splashTask = null;
                switch (TutorialV2Manager.sharedInstance().currentState()) {
                    case DEFAULT:
                        MainActivity.launch(SplashActivity.this);
                        // Finishing here removes the splash from the back stack once MainActivity
                        // is launched.
                        finish();
                        break;
                    case TUTORIAL:
                        FragmentTransaction tutorialtrans = getSupportFragmentManager().beginTransaction();
                        tutorialtrans.replace(R.id.container, TutorialFragment.newInstance(), TutorialFragment.class.getName());
                        tutorialtrans.commit();
                        break;
                    case REGISTRATION:
                        FragmentTransaction registrationtrans = getSupportFragmentManager().beginTransaction();
                        registrationtrans.replace(R.id.container, RegisterFragment.newInstance(), RegisterFragment.class.getName());
                        registrationtrans.commit();
                        break;
                    // Any other state leaves the splash layout showing with nothing further
                    // scheduled.
                    default:
                        break;
                }
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (splashTask != null) {
            hdl.postDelayed(splashTask, SPLASH_TIME);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        hdl.removeCallbacks(splashTask);
    }
}
