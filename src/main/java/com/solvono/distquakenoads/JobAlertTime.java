/*
 * Retries sending stored alert times to the server whenever the job dispatcher runs this job.
 * onStartJob reads a JSON array string from preferences and, unless it equals "[]", starts an
 * AsyncTask that POSTs it as a form field and reads the reply. The stored value is reset to "[]"
 * only when the request finishes without an IOException and the reply is "ok", ignoring case.
 * Otherwise it stays in place for the next run.
 */
package com.solvono.distquakenoads;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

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

/**
 * {@link JobService} that checks the shared preferences for alert times whose upload
 * failed earlier and uploads them again.
 */

public class JobAlertTime extends JobService {

    @Override
    public boolean onStartJob(JobParameters job) {
        // The preferences name must match the one MainActivity uses, so both read the same
        // "json_alerttime" key. A missing key yields "[]", meaning nothing is queued.
        SharedPreferences settings = getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        String json_str = settings.getString("json_alerttime", "[]");
        // Skips the network call when nothing is stored. The check is an exact text match, so "[
        // ]" would still be uploaded.
        if (!json_str.equalsIgnoreCase("[]")){
            new AlertTimeUploader(json_str).execute();
        }
        // Returning false tells the dispatcher the job is finished, even though the upload task
        // keeps running in the background.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        return false;
    }

    protected class AlertTimeUploader extends AsyncTask<Context, Integer, String> {

        /**
         * Starts empty, so the "ok" check in onPostExecute fails if no reply was read.
         */
        String response = "";
        String json;
        boolean uploadFailed;

        public AlertTimeUploader(String in) {
            super();
            json = in;
        }

        @Override
        protected String doInBackground(Context... objects) {
            //packaging json file up as a POST request
            Map<String, String> rawParams = new HashMap<>();
            rawParams.put("json_string", json);
            // Builds a body holding the single json_string field.
            String postBody = FormEncoder.encode(rawParams);

            HttpURLConnection urlConnection = null;
            try {

                URL url = new URL(getString(R.string.server_name) + "distquake_upload_alert_time2.php");

                // Create connection and set the connection props
                urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setDoOutput(true);
                urlConnection.setConnectTimeout(10000);
                urlConnection.setReadTimeout(10000);
                urlConnection.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded;charset=utf-8");

                urlConnection.setRequestMethod("POST");
                // The fixed length must equal the number of bytes written. Both the length and the
                // PrintWriter use the default charset.
                urlConnection.setFixedLengthStreamingMode(postBody.getBytes().length);
                //Write the POST to the server
                PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
                out.print(postBody);
                out.close();

                // Open the response stream
                InputStream in = new BufferedInputStream(
                        urlConnection.getInputStream());
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(in, StandardCharsets.UTF_8));

                // Read server response as a string
                StringBuilder result = new StringBuilder();
                String line;
                // Lines are joined without separators, so a reply of "ok" followed by a newline
                // still becomes exactly "ok".
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }

                // clean up and return results
                in.close();
                response = result.toString();
                uploadFailed = false;

            } catch (IOException e) {
                // keep the stored alert times so they are sent on the next run
                uploadFailed = true;

            } finally {
                if (urlConnection != null) {
                    // Runs on both success and failure, so the connection is always released.
                    urlConnection.disconnect();
                }
            }
            // The return value is constant; the outcome travels in response and uploadFailed.
            return "COMPLETE!";
        }

        @Override
        protected void onPostExecute(String results) {
            super.onPostExecute(results);
            //check if we were successful
            if (!uploadFailed && response.equalsIgnoreCase("ok")) {
                // Runs on the main thread after doInBackground. The queue is cleared only after
                // the server confirms it.
                SharedPreferences settings = getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("json_alerttime", "[]");
                editor.apply();
            }

        }
    }
}
