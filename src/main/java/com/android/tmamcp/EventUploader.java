/*
 * Queues events and sends them one at a time, oldest first. addEvent appends an EventInfo and
 * starts an EventUploadWorker thread if none is flagged as running. The worker calls buildRequest,
 * which encodes the head event without removing it, and then removes the head itself after
 * sending. setContext must be called before buildRequest can build a request.
 */
package com.android.tmamcp;

import android.content.Context;
import android.content.pm.PackageManager;

import com.android.tmamcp.common.HttpRequest;
import com.android.tmamcp.common.LicenseChecker;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public final class EventUploader
{
    /**
     * Synchronized list shared with the worker thread; index 0 is the next event to send and stays
     * there until the worker removes it.
     */
    List<EventInfo> pending = Collections.synchronizedList(new ArrayList<EventInfo>());
    private Context context = null;
    /**
     * Volatile so the worker thread sees clear() turn it off; it is true from the moment a worker
     * is started.
     */
    volatile boolean uploading = false;

    final HttpRequest buildRequest()
    {
        HttpRequest request;
        try
        {
            if (this.pending.size() <= 0)
            {
                request = null;
            }
            else
            {
                // If setContext was never called this throws; the catch returns null, so the head
                // event stays queued and is tried again on the worker's next pass.
                PackageManager packageManager = this.context.getPackageManager();
                String appName = this.context.getApplicationInfo().loadLabel(packageManager).toString();
                request = new HttpRequest(LicenseChecker.getServerUrl(this.context) + "/InsertDB_EventInfo.jsp");
                request.addParam(HttpRequest.PARAM_APP_KEY, LicenseChecker.getAppKey(this.context));
                request.addParam(HttpRequest.PARAM_TYPE, Integer.toString(this.pending.get(0).type));
                // URLEncoder turns spaces into '+', so they are rewritten to '%20'; for example
                // 'My App' becomes 'My%20App'.
                request.addParam(HttpRequest.PARAM_APP_NAME, URLEncoder.encode(appName, "euc-kr").replace("+", "%20"));
                // Only types 1 and 6 carry name, value, detail and extra; value, detail and extra
                // are added without encoding.
                if ((this.pending.get(0).type == 1) || (this.pending.get(0).type == 6))
                {
                    request.addParam(HttpRequest.PARAM_NAME, URLEncoder.encode(this.pending.get(0).name, "euc-kr").replace("+", "%20"));
                    request.addParam(HttpRequest.PARAM_VALUE, this.pending.get(0).value);
                    request.addParam(HttpRequest.PARAM_DETAIL, this.pending.get(0).detail);
                    request.addParam(HttpRequest.PARAM_EXTRA, this.pending.get(0).extra);
                }
                if (this.pending.get(0).time != null)
                    request.addParam(HttpRequest.PARAM_TIME, URLEncoder.encode(this.pending.get(0).time, "euc-kr").replace("+", "%20"));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            request = null;
        }
        return request;
    }

    public final void clear()
    {
        this.uploading = false;
        // Removing the list from itself empties it, and the worker leaves its loop at the next
        // check because uploading is already false.
        this.pending.removeAll(this.pending);
    }

    final void addEvent(int type, String name, String value, String detail, String extra, long timeMillis)
    {
        EventInfo eventInfo = new EventInfo();
        eventInfo.type = type;
        eventInfo.name = name;
        eventInfo.value = value;
        eventInfo.detail = detail;
        eventInfo.extra = extra;
        // Zero means no time. Any other value is formatted with a 12-hour clock and a locale am/pm
        // marker, and the two non-English marker strings are replaced by AM and PM.
        if (timeMillis != 0L)
        {
            Date date = new Date(timeMillis);
            eventInfo.time = new SimpleDateFormat("yyyy-MM-dd aa hh:mm:ss").format(date);
            eventInfo.time = eventInfo.time.replace("오전", "AM");
            eventInfo.time = eventInfo.time.replace("오후", "PM");
        }
        this.pending.add(eventInfo);
        // A worker starts only when none is flagged, so one thread drains the queue; uploading is
        // set before start so the new thread's loop condition already holds.
        if (!this.uploading)
        {
            try
            {
                EventUploadWorker worker = new EventUploadWorker(this);
                Thread thread = new Thread(worker);
                this.uploading = true;
                thread.start();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    final void setContext(Context context)
    {
        this.context = context;
    }
}
