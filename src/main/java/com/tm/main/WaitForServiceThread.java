/*
 * Background poller that retries TMCoreMediator.getInstance().getTotalTraffic() every 200 ms until
 * the call completes without throwing. Each failure advances the progress bar by one; on success
 * it reports true once to the static listener.
 */
package com.tm.main;

import android.widget.ProgressBar;

import com.tm.monitoring.TMCoreMediator;
import com.tm.tracing.TotalTraffic;
import com.tm.util.LOG;

public class WaitForServiceThread extends Thread {
    ProgressBar _progressBar;
    TotalTraffic _mTotalTraffic;
    boolean _bStartService;
    /**
     * Static, so one listener is shared by all instances and the last registration wins.
     */
    private static OnVariableChangeListener mOnVariableChangeListener;

 WaitForServiceThread(ProgressBar progressBar){
     _progressBar = progressBar;
 }

    @Override
    public void run() {
        try {
            while (!_bStartService) {
                try {
                    _mTotalTraffic = TMCoreMediator.getInstance().getTotalTraffic();
                    _bStartService = true;
                    if (mOnVariableChangeListener != null) {
                        mOnVariableChangeListener.onVariableChange(_bStartService);
                    }
                } catch(Exception e) {
                    _progressBar.incrementProgressBy(1);
                    // Sleeping inside the handler means an interrupt throws out of the loop into
                    // the outer catch, which ends the thread.
                    sleep(200);
                }
            }
        } catch (Exception e) {
            LOG.dd("TAG", e.toString());
        }
    }

    public interface OnVariableChangeListener {
        public void onVariableChange(boolean newValue);
    }

    public static void setOnVariableChangeListener(OnVariableChangeListener onVariableChangeListener) {
        mOnVariableChangeListener = onVariableChangeListener;
    }
}
