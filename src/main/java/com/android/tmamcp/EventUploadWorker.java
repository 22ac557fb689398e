/*
 * Worker loop for EventUploader, run on the thread that addEvent starts. About once a second it
 * builds a request for the oldest pending event, sends it, then removes that event under the
 * list's lock.
 */
package com.android.tmamcp;

import com.android.tmamcp.common.HttpRequest;
import com.android.tmamcp.common.TMAMData;

final class EventUploadWorker
    implements Runnable
{
    private EventUploader owner;

    EventUploadWorker(EventUploader owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        while (this.owner.uploading)
        {
            HttpRequest request = this.owner.buildRequest();
            if (request != null)
            {
                // retries up to three times while the send reports a network failure
                for (int i = 0; (i < 3) && (TMAMData.send(request).compareToIgnoreCase("network") == 0); i++);
                // The head is removed whatever the sends returned, so a failing event is dropped
                // rather than retried later; a null request removes nothing.
                synchronized (this.owner.pending)
                {
                    if (this.owner.pending.size() > 0)
                        this.owner.pending.remove(0);
                }
            }
            try
            {
                Thread.sleep(1000L);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
