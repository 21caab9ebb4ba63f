/*
 * Uploads a local file to a remote URL with an HTTP PUT on a background thread and reports the
 * outcome twice: through a Cordova callback taken from Globals.uploadCallBacks and through an
 * uploadResult broadcast. CDVUploader queues the callback and then starts this service, so each
 * start request takes one callback from that queue. Each start decodes the file path, spawns a
 * worker thread, and the worker stops the service when done.
 */
package net.jalnedex.uploader;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.ralnetro.drj.Globals;

import org.apache.cordova.CallbackContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

public class CDVUploadService extends Service {
    /**
     * True from onCreate until onDestroy.
     */
    private boolean isRunning  = false;
    private static final String TAG = "UploadService";

    @Override
    public void onCreate() {
        Log.i(TAG, "Upload Service onCreate");
        isRunning  = true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "Upload Service onBind");
        // Returning null means the service only runs when started and cannot be bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Upload Service onStartCommand");

        // A sticky restart brings no intent
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // Taken before the path is parsed, so the callback is consumed even when the path is
        // invalid, and the error goes to that same caller.
        final CallbackContext callback = Globals.uploadCallBacks.poll();

        String filePath = intent.getStringExtra("filePath");

        Log.w(TAG, "filepath: " + filePath);

        File file;
        try {
            // Decode the file URL so that names with spaces resolve to the real file
           URL url = new URL(filePath);
           file = new File(URLDecoder.decode(url.getFile(), "UTF-8"));
            Log.w(TAG, "file fixed absolute: " + file.getAbsolutePath());
            Log.w(TAG, "file fixed non absolute: " + file.getPath());
        } catch (MalformedURLException e) {
            callback.error("There was a problem accessing the file.");
            e.printStackTrace();
            return START_STICKY;
        } catch (UnsupportedEncodingException e) {
            callback.error("There was a problem accessing the file.");
            e.printStackTrace();
            return START_STICKY;
        }

        final String mimeType   = intent.getStringExtra("mimeType");
        final String targetUrl  = intent.getStringExtra("targetUrl");

        // The transfer runs off the main thread because Android forbids network I/O there;
        // onStartCommand returns at once while this thread completes the callback.
        new Thread(new Runnable() {
            @Override
            public void run() {

                boolean successful=false;
                int serverResponseCode = 0;

                try {
                    // Log the target without its query, which may carry access tokens
                    Log.w("<<TARGETURL>>" , targetUrl.split("\\?")[0]);
                    URL url = new URL(targetUrl);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setDoOutput(true);

                    Log.i(TAG, "Connected to url");

                    connection.setRequestMethod("PUT");

                    connection.setRequestProperty("Content-Type", mimeType);


                    // The file is streamed in 1024-byte chunks, and both streams close when this
                    // block ends, before the response code is requested.
                    try (OutputStream out = connection.getOutputStream(); InputStream in = new FileInputStream(file)) {

                        Log.i(TAG, "Video obtained from storage");

                        byte[] buf              = new byte[1024];
                        int len                 = 0;

                        while((len = in.read(buf)) != -1 ) {

                            // An interrupt ends the copy by throwing, which the outer catch turns
                            // into a reported failure.
                            if (Thread.interrupted()) {
                                throw new InterruptedException();
                            }

                            out.write(buf, 0, len);
                        }
                    }
                    Log.i(TAG, "Video Request sent");

                    serverResponseCode = connection.getResponseCode();
                    Log.i(TAG, "Service returned response code: " + serverResponseCode);

                    // getErrorStream is non-null only when the server answered with an error and
                    // sent a body; otherwise the normal body is read, and either one is echoed to
                    // standard output.
                    InputStream is = connection.getErrorStream();
                    if (is == null)
                        is = connection.getInputStream();


                    Reader reader = new InputStreamReader(is);

                    Log.i(TAG, "Start server response");
                    int ch;
                    while( (ch = reader.read()) != -1)
                        System.out.print((char)ch);

                    Log.i(TAG, "Finish server response");

                    connection.disconnect();

                    // Only exactly 200 counts as success; any other code, including other 2xx
                    // codes, is reported as a failure.
                    if(serverResponseCode == 200) {
                        successful = true;
                    }
                }
                catch (Exception e) {
                    Log.i(TAG, "There was a problem: " + e.toString());
                    e.printStackTrace();
                    successful=false;
                }

                if (successful)
                {
                    callback.success();
                }
                else
                {
                    callback.error("There was a problem");
                }

                sendBroadcast(successful);
                Log.i(TAG, "Broadcast Sended");

                // stopSelf without a start id stops the service regardless of how many start
                // requests are outstanding.
                stopSelf();
            }
        }).start();

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        isRunning = false;
        Log.i(TAG, "Upload Service onDestroy");
    }

    /**
     * Broadcasts the outcome under the action uploadResult with a boolean success extra, for
     * receivers registered on that action.
     */
    private void sendBroadcast(boolean isSuccessful) {
        Intent intent = new Intent("uploadResult"); //put the same message as in the filter you used in the activity when registering the receiver
        intent.putExtra("success", isSuccessful);
        sendBroadcast(intent);
    }
}
