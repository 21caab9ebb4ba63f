/*
 * Cordova plugin that hands an upload request to CDVUploadService, queuing the caller's callback
 * in Globals.uploadCallBacks for the service to complete once the transfer ends.
 */
package net.jalnedex.uploader;

import android.content.Context;
import android.content.Intent;

import com.ralnetro.drj.Globals;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class CDVUploader extends CordovaPlugin {

    CallbackContext cc;

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException
    {
        boolean r = false;

        cc = callbackContext;

        if (action.equals("uploadToStorage")) {
            // The three arguments are read by position; a missing one throws JSONException out of
            // execute before anything is started.
            String filePath         = data.getString(0);
            String mimeType         = data.getString(1);
            String targetUrl  = data.getString(2);

            uploadToStorage(filePath, mimeType, targetUrl);
            r = true;
        }
        return r;
    }

    private void uploadToStorage(String filePath, String mimeType, String targetUrl ) {

        Context context = cordova.getActivity().getApplicationContext();
        Intent intentService = new Intent(context, CDVUploadService.class);

        intentService.putExtra("filePath", filePath);
        intentService.putExtra("mimeType", mimeType);
        intentService.putExtra("targetUrl", targetUrl);

        // The callback must be queued before the service starts, because onStartCommand polls the
        // queue for it.
        Globals.uploadCallBacks.add(cc);

        context.startService(intentService);
    }
}
