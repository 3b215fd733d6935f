/*
 * Launch screen that starts the monitoring service when the EULA is accepted, or otherwise opens
 * the EULA configuration screen for a result. In the normal path, a background thread fills the
 * progress bar over about a second, then opens UsageActivity and finishes. If that setup throws a
 * NullPointerException, a WaitForServiceThread polls instead, and the static listener opens
 * UsageActivity once polling succeeds. onStop and onDestroy hide the bar, interrupt that thread
 * and finish the activity.
 */
package com.tm.main;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ProgressBar;

import com.tm.monitoring.TMCoreMediator;
import com.tm.tracing.TotalTraffic;
import com.tm.usage.UsageActivity;
import com.tm.util.LOG;
import com.tm.view.R;
import com.tm.widget.MonitorWidgetConfigure;

/**
 * This Activity appears as soon as the app is launched. If the EULA has not been accepted yet, the user is navigated to it.
 * If the service is not available yet, a thread running in the background waits for it before the usage screen is opened.
 * 
 * @see com.tm.main.WaitForServiceThread
 */

public class SplashScreenActivity extends Activity {

    private static final String TAG = "RO.SplashScreenActivity";
    /**
     * Static application context, so the static listener below can start activities without
     * holding this activity.
     */
    private static Context ctx;
    private ProgressBar progressBar;

    private static final int VIEW_EULA = 1;
    /**
     * Static so the listener path and onStop/onDestroy share it. It stays null unless the wait
     * path ran, in which case the interrupt calls throw into the logged catch.
     */
    private static WaitForServiceThread waitForService;
    private TotalTraffic _mTotalTraffic;
    Intent openStartingPoint;
    boolean bkillProcess = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SplashScreenActivity.ctx = getApplicationContext();
        setContentView(R.layout.activity_splashscreen);
        this.progressBar = (ProgressBar) findViewById(R.id.progressBar);
    }

    @Override
    public void onStart() {
        super.onStart();

        try {

            if (!TMCoreMediator.getInstance().startServiceIfEulaAccepted()) {
                final Intent viewEULA = new Intent(getApplicationContext(),
                        MonitorWidgetConfigure.class);
                viewEULA.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1);
                // The timer below still starts after this, so UsageActivity opens after the
                // progress animation in both branches.
                startActivityForResult(viewEULA, VIEW_EULA);
            }

            this._mTotalTraffic = TMCoreMediator.getInstance().getTotalTraffic();

            this.openStartingPoint = new Intent(ctx, UsageActivity.class);


            Thread timer = new Thread() {
                @Override
                public void run() {
                    try {
                        int i = 0;
                        // 100 steps of 10 ms each, roughly one second.
                        while (i < 100) {
                            SplashScreenActivity.this.progressBar.incrementProgressBy(1);
                            sleep(10);
                            i++;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } finally {
                        // Placed in finally so the usage screen opens and the splash finishes even
                        // if the sleep is interrupted.
                        startActivity(SplashScreenActivity.this.openStartingPoint);
                        finish();
                    }

                }

            };
            timer.start();

        } catch (NullPointerException e) {
            // Service not available yet: wait for it in a background thread
            SplashScreenActivity.waitForService = new WaitForServiceThread(this.progressBar);
            SplashScreenActivity.waitForService.start();
            WaitForServiceThread.setOnVariableChangeListener(onStartServiceChangeListener);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            this.progressBar.setVisibility(ProgressBar.GONE);
            waitForService.interrupt();
        } catch (Exception e) {
            LOG.ee("RO.SplashScreenActivity", e.toString());
        }
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            this.progressBar.setVisibility(ProgressBar.GONE);
            waitForService.interrupt();
        } catch (Exception e) {
            LOG.ee("RO.SplashScreenActivity", e.toString());
        }
        finish();
    }

    /**
     * Starts from the application context, which Android allows only with FLAG_ACTIVITY_NEW_TASK.
     * It runs on the wait thread and acts only on true.
     */
    private static final WaitForServiceThread.OnVariableChangeListener onStartServiceChangeListener = bStartService -> {
        LOG.dd("RO.SplashScreenActivity", "Variable Changed " + bStartService);
        if (bStartService) {
            try {
                final Intent gotoEULA = new Intent(ctx, UsageActivity.class);
                gotoEULA.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(gotoEULA);
            }catch(Exception e) {
                LOG.ee("RO.SplashScreenActivity", e.toString());

            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case VIEW_EULA: {
                // Rechecked on return from the EULA screen: if the EULA is still not accepted, the
                // splash closes.
                if (!TMCoreMediator.getInstance().startServiceIfEulaAccepted()) {
                    finish();
                }
            }
            break;
            default:
                break;
        }
    }
}
