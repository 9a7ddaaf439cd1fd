/*
 * Runs runtime-permission requests one at a time. GetPermission queues a request, and
 * _GetPermission starts it only when no other request is active, first showing an explanation
 * dialog and then the system prompt. After the system prompt, the static
 * OnRequestPermissionsResult() must be called so each live instance can check the outcome: it
 * finishes the request, shows a retry dialog, or sends the user to the app's settings page. Every
 * dialog handler and the result step read and clear the shared m_CurrRequest, and clearing it
 * before calling _GetPermission is what moves the queue on. Outcomes for requests flagged as
 * native are reported through the native OnRequestPermissionsResult(boolean, String).
 */
package com.fennolor.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;
import android.util.Log;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.WeakHashMap;

public class ZLPermission
{
    /**
     * Owns every dialog, the system permission prompt and the settings launch. Every method except
     * ShouldShowRequestPermissionRationale dereferences it without a null check; that one returns
     * false when it is null.
     */
    private Activity m_Activity = null;
    
    /**
     * Holds pending requests in arrival order. A request leaves it only when _GetPermission polls
     * it while m_CurrRequest is null.
     */
    private Queue<OneRequest> requestQueue = new LinkedList<OneRequest>();
    /**
     * The one request whose dialog or system prompt is in progress, or null when idle. Handlers
     * set it to null before calling _GetPermission so the next request can start.
     */
    private OneRequest m_CurrRequest = null;
    /**
     * Weak keys let instances be collected without unregistering, and the static result callback
     * walks the keys to reach every live instance. The Boolean values are only ever true and are
     * not read.
     */
    private static WeakHashMap<ZLPermission, Boolean> m_instanceMap = new WeakHashMap<ZLPermission, Boolean>();
    
    /**
     * Holds the texts for one dialog. A confirm button is always added, but the cancel button is
     * left out when its string is null or empty; since the dialogs are non-cancelable, the user
     * then has only the confirm path.
     */
    public static class AlterDialogStr
    {
        private String m_Title;
        private String m_Content;
        private String m_ConfirmButtonStr;
        private String m_CancelButtonStr;
        
        public AlterDialogStr(String title, String content, String confirmButtonStr, String cancelButtonStr)
        {
            m_Title = title;
            m_Content = content;
            m_ConfirmButtonStr = confirmButtonStr;
            m_CancelButtonStr = cancelButtonStr;
        }
        
        public final String GetTitle()
        {
            return m_Title;
        }
        
        public final String GetContent()
        {
            return m_Content;
        }
        
        public final String GetConfirmButtonStr()
        {
            return m_ConfirmButtonStr;
        }
        
        public final String GetCancelButtonStr()
        {
            return m_CancelButtonStr;
        }
    };
    
    /**
     * One queued permission request. Its dialog list is indexed by stage: 0 is shown before the
     * first system prompt, 1 when no rationale would be shown (the settings dialog), and 2 before
     * a retry prompt.
     */
    private class OneRequest
    {
        private boolean m_IsNativeReq; //是否需要把结果回调给原生层
        
        /**
         * True when the coming result belongs to a first attempt or to a critical retry. When it
         * is false at result time, OnRequestPermissionsResultInner reports the current permission
         * state and ends the request instead of offering another round.
         */
        private boolean m_IsFirstReq; //是否第一次申请权限
        private boolean m_IsCritical; //是否是必要权限
        
        private String m_PermissionStr;
        private List<AlterDialogStr> m_AlterDialogStrList;
        
        public OneRequest(boolean isNativeReq, String permissionStr, boolean isCritical, List<AlterDialogStr> alterDialogStrList)
        {
            m_IsNativeReq = isNativeReq;
            m_PermissionStr = permissionStr;
            m_IsCritical = isCritical;
            m_AlterDialogStrList = alterDialogStrList;
        }
        
        public final boolean IsNativeReq()
        {
            return m_IsNativeReq;
        }
        
        public final boolean IsFirstReq()
        {
            return m_IsFirstReq;
        }
        
        public void SetFirstReq(boolean bFirstReq)
        {
            m_IsFirstReq = bFirstReq;
        }
        
        public final String GetPermissionStr()
        {
            return m_PermissionStr;
        }
        
        public final boolean IsCritical()
        {
            return m_IsCritical;
        }
        
        /**
         * Returns null for an index past the end. Callers dereference the result directly, so the
         * list must hold an entry for every stage that is reached.
         */
        public final AlterDialogStr GetAlterDialogStr(int index)
        {
            if(index >= m_AlterDialogStrList.size())
            {
                return null;
            }
            
            return m_AlterDialogStrList.get(index);
        }
    };
    
    /**
     * Registers the instance so the static result callback can reach it.
     */
    public ZLPermission(Activity activity)
    {
        m_Activity = activity;
        m_instanceMap.put(this, true);
    }
    
    /**
     * Shows a non-cancelable explanation dialog for the current request. Confirm launches the
     * system prompt, and cancel ends the request as denied and starts the next one. Both handlers
     * use m_CurrRequest, so it must be set before this is called.
     */
    private void _RequestPermissons(final boolean isNativeReq, final String permissionStr, final boolean isCritical, String title, String content, String confirmButtonStr, String cancelButtonStr)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(m_Activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle(title);
        builder.setMessage(content);
        
        builder.setPositiveButton(confirmButtonStr, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Re-marking a critical request as first sends a later denial back through the
                // retry or settings dialog. A non-critical retry keeps the flag false, so its next
                // result ends the request.
                if(isCritical)
                {
                    m_CurrRequest.SetFirstReq(true);
                }
                
                _RealRequestPermissons(permissionStr);
            }
        });

        if (cancelButtonStr != null && !cancelButtonStr.isEmpty())
        {
            builder.setNegativeButton(cancelButtonStr, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    if(isCritical)
                    {
                        m_CurrRequest.SetFirstReq(true);
                    }
                    
                    if(isNativeReq)
                    {
                        ZLPermission.OnRequestPermissionsResult(false, permissionStr);
                    }
                    
                    // Must be cleared before _GetPermission, which returns -1 and starts nothing
                    // while a request is active.
                    m_CurrRequest = null;
                    _GetPermission();
                }
            });
        }
        
        builder.setCancelable(false);
        builder.show();
    }
    
    private void _RealRequestPermissons(final String permissionStr)
    {
        m_Activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // 410 is the request code passed to the activity's permission callback. This class
                // does not read it, and the outcome is only processed once
                // OnRequestPermissionsResult() is called.
                ActivityCompat.requestPermissions(m_Activity, new String[]{permissionStr}, 410);
            }
        });
    }
    
    /**
     * Returns -1 when a request is already active, leaving the new one queued, and 0 otherwise,
     * including when the queue is empty. Example: two GetPermission calls in a row return 0 for
     * the first, which shows its dialog, and -1 for the second, which starts once the first is
     * cleared.
     */
    private int _GetPermission()
    {
        if(m_CurrRequest != null)
        {
            String permissionStr = m_CurrRequest.GetPermissionStr();
            System.out.println("Wait currRequest to finish  " + permissionStr);
            return -1;
        }
        
        OneRequest currRequest = requestQueue.poll();
        if(currRequest != null)
        {
            m_CurrRequest = currRequest;
            // Marks a first attempt so the first result goes through the granted, retry and
            // settings checks.
            m_CurrRequest.SetFirstReq(true);
            AlterDialogStr aldig = currRequest.GetAlterDialogStr(0);
            _RequestPermissons(currRequest.IsNativeReq(), currRequest.GetPermissionStr(), currRequest.IsCritical(), aldig.GetTitle(), aldig.GetContent(), aldig.GetConfirmButtonStr(), aldig.GetCancelButtonStr());
        }
        
        return 0;
    }
    
    /**
     * Opens the system app-details page for this package. FLAG_ACTIVITY_NEW_TASK is needed because
     * the start comes from the application context, not an activity. The two SDK branches cover
     * every version, because FROYO is the release just below GINGERBREAD.
     */
    public void GetAppDetailSettingIntent()
    {
        final Context context = m_Activity.getApplicationContext();
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
        {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        }
        else if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO)
        {
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName("com.android.settings",
                                "com.android.settings.InstalledAppDetails");
            intent.putExtra("com.android.settings.ApplicationPkgName",
                            context.getPackageName());
        }
        context.startActivity(intent);
    }
    
    public boolean ShouldShowRequestPermissionRationale(String permissionStr)
    {
        if(m_Activity != null)
        {
            return ActivityCompat.shouldShowRequestPermissionRationale(m_Activity, permissionStr);
        }
        
        return false;
    }
    
    /**
     * Returns true on any device below Android 6.0, where permissions are granted at install. On
     * newer devices, an app targeting 6.0 or later uses the standard check, while an app with an
     * older target uses PermissionChecker, which also reflects app-op state. Failing to read the
     * package info yields false.
     */
    public boolean CheckSelfPermission(final String permissionStr)
    {
        Context context = m_Activity.getApplicationContext();
        try
        {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            int targetSDKVersion = packageInfo.applicationInfo.targetSdkVersion;
            
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                if(targetSDKVersion >= Build.VERSION_CODES.M)
                {
                    if(ContextCompat.checkSelfPermission(context, permissionStr) != PackageManager.PERMISSION_GRANTED)
                    {
                        return false;
                    }
                }
                else
                {
                    if(PermissionChecker.checkSelfPermission(context, permissionStr) != PermissionChecker.PERMISSION_GRANTED)
                    {
                        return false;
                    }
                }
            }
    
            return true;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        
        return false;
    }
    
    /**
     * Queues the request and tries to start it, returning _GetPermission's -1 or 0.
     */
    public int GetPermission(boolean nativeReq, String permissionStr, boolean bCritical, List<AlterDialogStr> alterDialogStrList)
    {
        OneRequest request = new OneRequest(nativeReq, permissionStr, bCritical, alterDialogStrList);
        requestQueue.offer(request);
        
        return _GetPermission();
    }
    
    public int GetPermission(boolean nativeReq, String permissionStr, List<AlterDialogStr> alterDialogStrList)
    {
        boolean bCritical = false;
        return GetPermission(nativeReq, permissionStr, bCritical, alterDialogStrList);
    }
    
    /**
     * Non-critical entry point, so both buttons of the dialog clear m_CurrRequest and the queue
     * moves on.
     */
    public void ShowAppDetailSettingAlterDialog(boolean nativeReq, String permissionStr, String title, String content, String confirmButtonStr, String cancelButtonStr)
    {
        boolean bCritical = false;
        ShowAppDetailSettingAlterDialogInner(nativeReq, permissionStr, bCritical, title, content, confirmButtonStr, cancelButtonStr);
    }
    
    /**
     * Shown when the system is not expected to prompt again. Both buttons report denial to the
     * native layer when requested, because no new system result will follow. A critical request
     * stays current with its flag reset, so _GetPermission returns -1 and the queue waits for the
     * next result check. A non-critical request is cleared and the queue moves on.
     */
    private void ShowAppDetailSettingAlterDialogInner(final boolean isNativeReq, final String permissionStr, final boolean isCritical, String title, String content, String confirmButtonStr, String cancelButtonStr)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(m_Activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle(title);
        builder.setMessage(content);
        
        builder.setPositiveButton(confirmButtonStr, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if(isCritical)
                {
                    m_CurrRequest.SetFirstReq(true);
                }
                else
                {
                    m_CurrRequest = null;
                }
                
                // Opens the settings page before reporting, so the user can grant the permission
                // by hand.
                GetAppDetailSettingIntent();
                if(isNativeReq)
                {
                    ZLPermission.OnRequestPermissionsResult(false, permissionStr);
                }
                _GetPermission();
            }
        });

        if (cancelButtonStr != null && !cancelButtonStr.isEmpty())
        {
            builder.setNegativeButton(cancelButtonStr, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    if(isNativeReq)
                    {
                        ZLPermission.OnRequestPermissionsResult(false, permissionStr);
                    }
                    
                    if(isCritical)
                    {
                        m_CurrRequest.SetFirstReq(true);
                    }
                    else
                    {
                        m_CurrRequest = null;
                    }
                    _GetPermission();
                }
            });
        }
        
        builder.setCancelable(false);
        builder.show();
    }
    
    /**
     * Call this after a system permission prompt returns. It lets each live instance evaluate its
     * current request; an instance with no active request only tries to start its next queued one.
     */
    public static void OnRequestPermissionsResult()
    {
        Log.i("ZLPermission", "OnRequestPermissionsResult");
        Iterator<ZLPermission> iter = m_instanceMap.keySet().iterator();
        while(iter.hasNext())
        {
            ZLPermission zlp = iter.next();
            if(zlp != null)
            {
                zlp.OnRequestPermissionsResultInner();
            }
        }
    }
    
    /**
     * Chooses the next step for the current request from its first-attempt flag and the live
     * permission state.
     */
    private void OnRequestPermissionsResultInner()
    {
        if(m_CurrRequest != null)
        {
            String permissionStr = m_CurrRequest.GetPermissionStr();
            Log.i("ZLUtility", "OnRequestPermissionsResult: " + permissionStr + " " + m_CurrRequest.IsFirstReq());
    
            // A repeat result, with the flag false, ends the request with whatever the permission
            // state is now.
            if(m_CurrRequest.IsFirstReq() == false)
            {
                if(m_CurrRequest.IsNativeReq())
                {
                    OnRequestPermissionsResult(CheckSelfPermission(permissionStr), permissionStr);
                }
                
                m_CurrRequest = null;
                _GetPermission();
                return;
            }
            
            // Granted on a first attempt: report true and move on.
            if(CheckSelfPermission(permissionStr))
            {
                if(m_CurrRequest.IsNativeReq())
                {
                    OnRequestPermissionsResult(true, permissionStr);
                }
                
                m_CurrRequest = null;
                _GetPermission();
                return;
            }
            else
            {
                // Clearing the flag makes a non-critical request end at its next result. The retry
                // and settings dialogs set it again for critical requests.
                m_CurrRequest.SetFirstReq(false);
                // A false rationale is taken to mean the system will not prompt again, so stage 1
                // sends the user to settings. Otherwise stage 2 explains and asks again.
                if(ShouldShowRequestPermissionRationale(permissionStr) == false)
                {
                    AlterDialogStr aldig = m_CurrRequest.GetAlterDialogStr(1);
                    ShowAppDetailSettingAlterDialogInner(m_CurrRequest.IsNativeReq(), permissionStr, m_CurrRequest.IsCritical(), aldig.GetTitle(), aldig.GetContent(), aldig.GetConfirmButtonStr(), aldig.GetCancelButtonStr());
                }
                else
                {
                    AlterDialogStr aldig = m_CurrRequest.GetAlterDialogStr(2);
                    _RequestPermissons(m_CurrRequest.IsNativeReq(), permissionStr, m_CurrRequest.IsCritical(), aldig.GetTitle(), aldig.GetContent(), aldig.GetConfirmButtonStr(), aldig.GetCancelButtonStr());
                }
            }
        }
        
        // Starts the next queued request only if none is active, otherwise returns -1 and nothing
        // starts.
        _GetPermission();
    }

    /**
     * Implemented in native code. It receives the final outcome of requests created with nativeReq
     * true.
     */
    public static native void OnRequestPermissionsResult(boolean result, String permissionStr);
}
