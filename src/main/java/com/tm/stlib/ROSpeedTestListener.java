package com.tm.stlib;

import android.webkit.WebView;

/**
 * Callbacks from ROSpeedTest. onSpeedtestTask gets position / 100 as ratio and the raw progress
 * value as currentSpeed.
 */
public interface ROSpeedTestListener
{
    /**
     * Called on started speedtest.
     */
    void onSpeedtestDidStart(String uniqueSpeedTestId);

    /**
     * Called on canceled speedtest.
     */
    void onSpeedtestDidCancel(String uniqueSpeedTestId);

    /**
     * Called on finished speedtest.
     */
    void onSpeedtestDidFinish(String uniqueSpeedTestId);

    /**
     * Called on started speedtest task.
     */
     void onSpeedtestTaskDidStart(ROSpeedTest.ROSTType type);

    /**
     * Called on finished speedtest task.
     */
    void onSpeedtestTaskDidFinish(ROSpeedTest.ROSTType type, ROSTTaskResult result);

    /**
     * Called while executing speedtest tasks.
     */
    void onSpeedtestTask(ROSpeedTest.ROSTType type, double ratio, double currentSpeed);

    /**
     * Supplies the WebView used by the website download task; must not be null when that task runs.
     */
    WebView getWebView();
}
