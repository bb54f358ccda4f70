/*
 * Uploads a stored batch of alert times to the server as a background WorkManager job, and marks
 * the job's result from the outcome. startWork hands a completer to uploadPendingAlerts, which
 * reads the JSON batch from the app's shared preferences. An empty batch ends the job at once.
 * Otherwise an UploadTask posts the batch and then resets the stored batch and reports back
 * through the Callback, whose code completeOnSuccess turns into the worker's result.
 */
package com.solvono.distquakenoads;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;


import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class WorkerAlertTime extends ListenableWorker {

    public WorkerAlertTime(Context context, WorkerParameters params) {
        super(context, params);
    }

    /**
     * Carries a numeric outcome back to the worker; in this class only 0 (uploaded or nothing to
     * send) and 2 (upload failed or rejected) are passed.
     */
    public interface Callback {
        void onResult(int res);
    }

    /**
     * A result of 0 ends the work as a success; any other code ends it as a failure, and the
     * batch stays stored for a later run.
     */
    private static void completeOnSuccess(CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer, int res) {
        if(res == 0) {
            completer.set(ListenableWorker.Result.success());
        } else {
            completer.set(ListenableWorker.Result.failure());
        }
    }

    private Object uploadPendingAlerts(CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) throws Exception {
        final String batchName = "alerttime";
        // The future from startWork stays pending until this callback fires, either right away
        // below or later from onPostExecute.
        Callback callback = (res) -> completeOnSuccess(completer, res);

        // The key is built as "json_alerttime", which must match the literal that onPostExecute
        // resets, or a sent batch would never be cleared.
        String batch = getApplicationContext().getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE)
                .getString("json_" + batchName, "[]");

        // The comparison is on the exact text, so only the literal "[]" counts as empty; a batch
        // like "[ ]" would still be posted.
        if (!batch.equalsIgnoreCase("[]")) {
            UploadTask upTask = new UploadTask(batch, callback);
            // execute is called with no arguments, so doInBackground gets an empty arg0 and relies
            // on the outer worker's application context instead.
            upTask.execute();
        } else {
            callback.onResult(0);
        }

        return "forDebug";      // can be anything; required only for debugging
    }

    @Override
    public ListenableFuture<ListenableWorker.Result> startWork() {
        return CallbackToFutureAdapter
                .getFuture(this::uploadPendingAlerts);
    }

    // posts the pending alert-time batch to the server and clears it on success
    private class UploadTask extends AsyncTask<Context, Integer, String> {
        private String response;
        private boolean failed;
        private final String json;
        private final Callback callback;

        UploadTask(String json, Callback callback) {
            this.response = "";
            this.json = json;
            this.callback = callback;
        }

        @Override
        protected String doInBackground(Context... arg0) {
            // Applied in milliseconds to both the connect and the read, so each phase can take up
            // to ten seconds.
            int timeout = 10000;
            HttpURLConnection urlConnection = null;
            try {
                Map<String, String> data = new HashMap<>();
                data.put("json_string", json);
                final String urlParameters = FormEncoder.encode(data);
                final String serverName = getApplicationContext().getString(R.string.server_name) + "distquake_upload_alert_time2.php";
                final URL url = new URL(serverName);
                urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                urlConnection.setDoOutput(true);
                urlConnection.setConnectTimeout(timeout);
                urlConnection.setReadTimeout(timeout);
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
                urlConnection.setRequestMethod("POST");
                // The declared length is the byte count of the body in the default charset, the
                // same charset the PrintWriter writes with, so the two sizes agree.
                urlConnection.setFixedLengthStreamingMode(urlParameters.getBytes().length);

                final PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
                out.print(urlParameters);
                out.close();
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                InputStreamReader inputStreamReader = new InputStreamReader(in, StandardCharsets.UTF_8);
                BufferedReader reader = new BufferedReader(inputStreamReader);
                String line;
                StringBuilder buffer = new StringBuilder();
                // Lines are joined without separators, so a body of "ok" followed by a newline
                // becomes "ok" for the check in onPostExecute.
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }
                in.close();
                response = buffer.toString();
                failed = false;
            } catch (IOException e) {
                // Only I/O errors are caught here; response keeps its empty starting value, so the
                // batch is not cleared.
                failed = true;
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            // The returned text does not decide the outcome; onPostExecute reads the failed and
            // response fields instead.
            return "COMPLETE!";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Success needs both a finished exchange and a body of "ok" in any case, so "OK"
            // clears the batch, while "error" or an empty body reports code 2.
            if (!failed && response.equalsIgnoreCase("ok")) {
                SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE).edit();
                // Resetting to "[]" makes the next run take the empty branch and finish at once;
                // apply writes asynchronously.
                editor.putString("json_alerttime", "[]");
                editor.apply();
                callback.onResult(0);
            } else {
                callback.onResult(2);
            }
        }
    }
}
