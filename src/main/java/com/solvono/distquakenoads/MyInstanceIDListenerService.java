/*
 * When the Firebase token refreshes, the service marks a pending "FCM_refresh" flag in the
 * preferences file named after MainActivity and, if a token exists and the device is online, posts
 * it to the server in a background task along with the stored user ids and last location. The
 * task's completion handler reads the server reply: a non-zero integer becomes the new
 * "android_id_eqn", "android_id_64" is reset and the flag is cleared. Any other outcome leaves the
 * flag true so the token is sent again later.
 */
package com.solvono.distquakenoads;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;


public class MyInstanceIDListenerService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {

        String fmcRegistrationId = FirebaseInstanceId.getInstance().getToken();
        SharedPreferences sharedPref = this.getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sharedPref.edit();
        Boolean bFCM_refresh = true;
        // ONLY SEND REGISTRATION ID IF DEVICE IS ONLINE. ELSE SET FCM_refresh TO TRUE - NEXT TIME TOKEN WILL BE SENT TO SERVER.
        if (fmcRegistrationId != null && !fmcRegistrationId.equalsIgnoreCase("") && isOnline()) {
            // stays true until the upload task confirms the server received the token
            ed.putBoolean("FCM_refresh", bFCM_refresh);
            // commit writes the flag synchronously before the upload is started, unlike the apply
            // used in the offline branch.
            ed.commit();
            sendRegistrationToServer(fmcRegistrationId);
        } else {
            // Same flag value as the online branch; only the upload is skipped.
            ed.putBoolean("FCM_refresh", bFCM_refresh);
            ed.apply();
        }
    }


    public void sendRegistrationToServer(String token) {
        SharedPreferences sharedPref = this.getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        // Both ids fall back to "0" when nothing is stored yet; "android_id_64" is set back to "0"
        // once the server assigns an id.
        String userId = sharedPref.getString("android_id_eqn", "0");
        String oldUserId = sharedPref.getString("android_id_64", "0");
        float latitude = sharedPref.getFloat("current_latitude", 0.0f);
        float longitude = sharedPref.getFloat("current_longitude", 0.0f);

        // The service is passed as the Context argument, but doInBackground ignores its params and
        // reads the server name through the outer service instead.
        new UploadTask( userId, oldUserId, token, latitude,  longitude ).execute(this);

    }


    /**
     * Returns true only when a ConnectivityManager exists and its active network is both connected
     * and available; no manager or no active network yields false.
     */
    public boolean isOnline() {
        boolean isOnline = false;
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if( cm != null){
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if(netInfo != null) {
                isOnline = netInfo.isConnected();
                if (!netInfo.isAvailable()) isOnline = false;
            }
            if (netInfo == null) isOnline = false;
        }
        return isOnline;
    }



    /**
     * doInBackground sets failed and response on a worker thread, and onPostExecute reads them
     * afterwards on the main thread.
     */
    protected class UploadTask extends AsyncTask<Context, Void, String> {

        String userId = "0";
        String oldUserId = "0";
        String registrationId = "";
        float latitude = 0;
        float longitude = 0;
        boolean failed;
        String response = "";

        public UploadTask(String UserIdEquinox, String UserIdOld, String registrationID, float lat, float lon) {
            userId = UserIdEquinox;
            oldUserId = UserIdOld;
            registrationId = registrationID;
            latitude = lat;
            longitude = lon;
        }

        @Override
        protected String doInBackground(Context... params) {

            Map<String, String> myParams = new HashMap<String, String>();
            myParams.put("u_id",userId);
            myParams.put("u_id_old",oldUserId);
            myParams.put("r_id",registrationId);
            myParams.put("lat",Float.toString(latitude));
            myParams.put("lon",Float.toString(longitude));
            // The keys come from a HashMap, so their order in the encoded body is not fixed.
            String POST_PARAMS = FormEncoder.encode(myParams);

            HttpURLConnection conn = null;
            InputStream in;
            try {
                URL url = new URL(getString(R.string.server_name)+"distquake_upload_gcm_regid2.php");
                conn = (HttpURLConnection)url.openConnection();
                conn.setDoOutput(true);
                conn.setConnectTimeout(10000); //milliseconds
                conn.setReadTimeout(10000); // milliseconds
                conn.setRequestProperty("Content-Type",  "application/x-www-form-urlencoded;charset=utf-8" );
                conn.setRequestMethod("POST");
                conn.setFixedLengthStreamingMode( POST_PARAMS.getBytes().length );

                PrintWriter writer = new PrintWriter( conn.getOutputStream() );
                writer.print(POST_PARAMS);
                writer.close();

                in = new BufferedInputStream(conn.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in,"UTF-8"));
                StringBuilder result = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }
                in.close();
                // Lines are joined without separators, so a reply of "42\n" becomes "42".
                response = result.toString();
                failed = false;
            } catch( IOException e )
            {
                // Any I/O error, such as a timeout after 10 seconds or an error HTTP status raised
                // by getInputStream, lands here; response stays "".
                failed = true;
            }
            finally {
                if (conn != null)
                {
                    conn.disconnect();
                }
            }
            // The return value is constant and onPostExecute does not use it; the outcome is
            // carried by failed and response.
            return "COMPLETE!";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            SharedPreferences sharedPref = MyInstanceIDListenerService.this.getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = sharedPref.edit();
            Boolean bFCM_refresh = true;

            // true when the server did not return a usable non-zero user id
            Boolean bIdUpdate = false;
            // Examples: a failed request, "nok", "0" or a non-numeric reply such as "" all keep
            // the flag true, while "42" parses to a non-zero value and is stored as the new user
            // id.
            if (failed || response.equalsIgnoreCase("nok") ) {
                bIdUpdate = true;
            } else {
                try {
                    int r = Integer.parseInt(response);
                    if (r == 0) bIdUpdate=true;
                } catch (NumberFormatException e) {
                    bIdUpdate = true;
                }
            }
            if (bIdUpdate) {
                ed.putBoolean("FCM_refresh", bFCM_refresh);
            } else {
                // The raw reply string is stored as the id, so the value the server sent is the
                // one used in later uploads.
                ed.putString("android_id_eqn", response);
                ed.putString("android_id_64","0");
                bFCM_refresh = false;
                ed.putBoolean("FCM_refresh", bFCM_refresh);
            }
            ed.apply();
        }
    }
}
