/*
 * Posts a text body as UTF-8 with the content type text/xml on the AsyncTask background thread.
 * The first parameter is the target URI and the second is the body; any further parameters are
 * ignored. The response status is written to the log, and the result string is "Done",
 * "Error-Params" or "Error".
 */
package com.alnorel.powertrack.Utility;

import android.os.AsyncTask;

import com.alnorel.powertrack.Utility.DeviceInterface.Logger;

import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class SynchPostOLd extends AsyncTask<String,String,String>
{
    @Override
    protected String doInBackground(String... params)
    {
        try
        {
            // Both the URI and the body are required, so a call with fewer parameters stops here
            // before any connection is made.
            if(params.length < 2)
            {
                Logger.Write("Insufficient parameters", this.toString(), Logger.LogType.ERROR);
                return "Error-Params";
            }
            URI uri = new URI(params[0]);
            byte[] bb = (params[1]).getBytes("UTF-8");
            ByteArrayEntity postcontent = new ByteArrayEntity(bb);

            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(uri);
            // The content type is always text/xml, whatever the body holds.
            httppost.setHeader("Content-Type", "text/xml");
            httppost.setEntity(postcontent);
            HttpResponse response = httpclient.execute(httppost);
            StatusLine statusLine = response.getStatusLine();
            // The status is only logged, so any HTTP status, including an error status, still ends
            // in "Done".
            Logger.Write(statusLine.getStatusCode()+":"+statusLine.getReasonPhrase(),this.toString(),Logger.LogType.INFO);
            httpclient.getConnectionManager().shutdown();
        }
        catch(Exception ex)
        {
            Logger.Write(ex.getMessage(), this.toString(), Logger.LogType.ERROR);
            return "Error";
        }

        return "Done";
    }
}
