/*
 * Captures one running process as a list entry, doing all of its work once in the constructor. It
 * maps the process importance to a short and a long category name, resolves the owning
 * application's info, label and icon, and sums the process memory. Lookup failures are logged and
 * fall back to the process name, so the label and package name are set even when the package
 * manager cannot resolve the process. Afterwards the adapter and activity change only the
 * selection and expanded flags.
 */
package com.tm.taskmanager;

import android.app.ActivityManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Debug;

import com.tm.util.LOG;
import com.tm.util.Tools;

import java.text.DecimalFormat;

public class AppProcess_ListItem
{
    private static final String TAG = "RO.TaskManager";
    protected ActivityManager.RunningAppProcessInfo m_rapi;
    protected final String sPackageName;
    protected final String sCategory;
    protected final String sCategoryLong;
    protected final String sApplicationLabel;
    protected Drawable  ApplicationIcon = null;
    protected final String sMemSize;
    protected int iMemSizekBytes;
    protected boolean IsSelected = false;
    protected boolean IsExpanded = false;
    protected ApplicationInfo m_appInfo;

    public AppProcess_ListItem(PackageManager _pm, ActivityManager _actvityManager, ActivityManager.RunningAppProcessInfo _rapi)
    {
        m_rapi = _rapi;

        // Any importance other than these four falls to the "E" / "Empty" category.
        switch (_rapi.importance)
        {
        case ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND:
            sCategory = "B";
            sCategoryLong = "Background";
            break;
        case ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE:
            sCategory = "S";
            sCategoryLong = "Service";
            break;
        case ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE:
            sCategory = "V";
            sCategoryLong = "Visible";
            break;
        case ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND:
            sCategory = "F";
            sCategoryLong = "Foreground";
            break;
        default:
            sCategory = "E";
            sCategoryLong = "Empty";
            break;
        }

        try
        {
            // The first package the process reports is preferred. With a missing or empty list,
            // the process name is tried as a package name; a failed lookup leaves m_appInfo null.
            if ((_rapi.pkgList != null) && (_rapi.pkgList.length > 0))
            {
                m_appInfo = _pm.getApplicationInfo(_rapi.pkgList[0], PackageManager.GET_META_DATA);
            }
            else
            {
                m_appInfo = _pm.getApplicationInfo(_rapi.processName, PackageManager.GET_META_DATA);
            }
        }
        catch (Exception e)
        {
            m_appInfo = null;
            LOG.vv(TAG, "could not get application info: " + e.getMessage());
        }

        if (m_appInfo != null)
            sPackageName = m_appInfo.packageName;
        else
            sPackageName = _rapi.processName;

        if (m_appInfo != null)
        {
            // The label comes from the package manager when info was found; otherwise the raw
            // process name is shown.
            sApplicationLabel = String.valueOf(_pm.getApplicationLabel(m_appInfo));
            ApplicationIcon = _pm.getApplicationIcon(m_appInfo);
        }
        else
        {
            sApplicationLabel = _rapi.processName;
            try
            {
                // The process name is tried as a package name for the icon. Failure leaves the
                // icon null, which the adapter replaces with a default icon.
                ApplicationIcon = _pm.getApplicationIcon(_rapi.processName);
            }
            catch (Exception e)
            {
                LOG.vv(TAG, "could not get application icon: " + e.getMessage());
                ApplicationIcon = null;
            }
        }

        try
        {
            iMemSizekBytes = 0;
            // Queries just this pid, and total PSS is in kilobytes. Any failure leaves the size at
            // 0.
            Debug.MemoryInfo[] memInfos = _actvityManager.getProcessMemoryInfo(new int[] {_rapi.pid});
            for (Debug.MemoryInfo mi : memInfos)
                iMemSizekBytes += mi.getTotalPss();
        }
        catch (Exception e)
        {
            iMemSizekBytes = 0;
            LOG.stackTrace(TAG, e);
        }

        // Converted to bytes before formatting with one decimal digit, e.g. 2048 kB is passed as
        // 2097152 bytes.
        sMemSize = Tools.ToDataUnitString(iMemSizekBytes * 1024, new DecimalFormat("0.0"), " ");
    }

    protected void toggleDetails()
    {
        IsExpanded = !IsExpanded;
    }
}
