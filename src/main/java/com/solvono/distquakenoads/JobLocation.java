/*
 * Reads the device's last known coarse location, stores it in the private preferences file named
 * after MainActivity and, when a server-assigned id is already stored and a network is up, posts
 * the coordinates to the server. The reply to that post, or a pending "FCM_refresh" flag, starts a
 * fetch of the messaging token, which is then posted together with the stored ids and coordinates.
 * A numeric reply to the token post becomes the new stored id and is followed by a post of all
 * notification settings. Every step reads or writes the same preferences file, and "FCM_refresh"
 * set to true marks a registration that still has to be retried.
 */
package com.solvono.distquakenoads;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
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

public class JobLocation extends JobService 
{
   @Override
   public boolean onStartJob(JobParameters params)
   { 
      // Without coarse-location permission nothing is read or sent, and the job still reports
      // itself finished.
      if( ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
      {
         // The last known location comes back as an asynchronous task, so everything below runs
         // later in the success listener and not inside onStartJob itself; a failed task calls no
         // listener and nothing happens.
         LocationServices.getFusedLocationProviderClient(getApplicationContext()).getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>()
         {
            @Override
            public void onSuccess(Location location)
            {
               // A null location, as returned when no fix is cached, ends the work with nothing
               // stored.
               if (location != null)
               {
                  SharedPreferences sp = getSharedPreferences( MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
                  SharedPreferences.Editor speditor = sp.edit();
                  
                  // "0" is the default that stands for "no server id assigned yet" and gates the
                  // upload further down.
                  String android_id_eqn = sp.getString("android_id_eqn", "0");
                  
                  float currentLatitude = (float)location.getLatitude();
                  float currentLongitude = (float)location.getLongitude();
                  
                  // A coordinate of exactly 0.0 on either axis is treated as no fix, so such a
                  // reading is neither stored nor sent.
                  if( currentLatitude != 0.0f && currentLongitude != 0.0f )
                  {
                     // These keys are read back later by SettingsUploadTask and
                     // uploadRegistrationId, so they always hold the last accepted fix; the time
                     // is in milliseconds since the epoch.
                     speditor.putFloat("current_latitude", (float)location.getLatitude());
                     speditor.putFloat("current_longitude", (float)location.getLongitude());
                     speditor.putFloat("current_accuracy", location.getAccuracy());
                     speditor.putLong("current_location_time", location.getTime());
                     // apply updates the in-memory preferences at once and writes to disk in the
                     // background, so the upload tasks started afterwards already see these
                     // values.
                     speditor.apply();
                     
                     // Only a device that already has a server id sends its position; the reply to
                     // this post can in turn start token registration.
                     if( !android_id_eqn.equalsIgnoreCase("0"))
                     {
                        // The task is started without Context arguments because its doInBackground
                        // never reads them.
                        if (isNetworkAvailable())
                           new LatLonUploadTask(android_id_eqn, currentLatitude, currentLongitude).execute();
                     }
                  }
               }
            }
         });
      }
      // Returning false tells the dispatcher the job is already finished, while the location
      // listener and any upload task keep running on their own.
      return false;
   }
   
   @Override
   public boolean onStopJob(JobParameters params) 
   { 
      // Returning false asks the dispatcher not to reschedule this job when it is stopped early.
      return false;
   }
   
   /**
    * Checked before every network request; true only when an active network exists and reports
    * itself both connected and available, while a missing ConnectivityManager or no active network
    * gives false.
    */
   public boolean isNetworkAvailable()
   {
      ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
      if( conMgr != null )
      {
         NetworkInfo i = conMgr.getActiveNetworkInfo();
         
         if( i != null )
         {
            if ( !i.isConnected() ) return false;
            if ( !i.isAvailable() ) return false;
            
            return true;
         }
      }
      
      return false;
   }
   
   /**
    * Posts the server id and coordinates as form data; in onPostExecute, the reply body decides
    * whether the messaging token has to be sent again.
    */
   protected class LatLonUploadTask extends AsyncTask<Context, Integer, String>
   {
      /**
       * Stays "" when the request throws, and then only a stored FCM_refresh of true can start
       * re-registration.
       */
      String response = "";
      String deviceId;
      float latitude;
      float longitude;
      
      public LatLonUploadTask(String deviceId, float latitude, float longitude)
      { 
         this.deviceId = deviceId;
         this.latitude = latitude;
         this.longitude = longitude;
      }
      
      @Override
      protected String doInBackground(Context... params)
      {
         String postBody;
         InputStream instream;
         
         // For example, id "42" and latitude 45.5f give the fields u_id=42 and lat=45.5; HashMap
         // keeps no fixed field order, so the order in the body may vary.
         Map<String, String> paramsmap = new HashMap<>();
         paramsmap.put("u_id", deviceId);
         paramsmap.put("lat", Float.toString(latitude));
         paramsmap.put("lon", Float.toString(longitude));
         
         postBody = FormEncoder.encode(paramsmap);
         
         HttpURLConnection urlConnection = null;
         URL url;
         
         try 
         {
            // The server base comes from a string resource and the script name is appended
            // directly, so the resource has to end where a path segment can follow.
            url = new URL(getString(R.string.server_name)+"distquake_upload_gcm_latlon.php");
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
            urlConnection.setRequestMethod("POST");
            
            // Fixed-length mode needs the exact byte count; getBytes and PrintWriter both use the
            // platform default charset, so the declared length matches what is written, and a
            // mismatch would make the write fail.
            urlConnection.setFixedLengthStreamingMode(postBody.getBytes().length);
            PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
            out.print(postBody);
            out.close();
            
            // Opening the input stream completes the request and throws IOException on HTTP error
            // statuses, which lands in the catch below with response left empty.
            instream = new BufferedInputStream(urlConnection.getInputStream());
            
            BufferedReader in = new BufferedReader(new InputStreamReader(instream, StandardCharsets.UTF_8));
            String line;
            StringBuilder sb = new StringBuilder();
            // Lines are joined with no separator, so a reply of "reg" followed by a newline
            // compares equal to "reg" in onPostExecute.
            while ((line = in.readLine()) != null)
               sb.append(line);
            
            instream.close();
            
            response = sb.toString();
         }
         catch (IOException e) 
         {
         }
         finally 
         {
            if( urlConnection != null )
               urlConnection.disconnect();
         }
         // The return value is constant; the real outcome travels in the response field.
         return "COMPLETE!";
      }
      
      @Override
      protected void onPostExecute(String result) 
      {
         super.onPostExecute(result);
         
         SharedPreferences sp = getSharedPreferences( MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
         SharedPreferences.Editor speditor = sp.edit();
         
         // Runs on the main thread after the request; re-registration starts when the server
         // answers exactly "reg" or when an earlier attempt left FCM_refresh set.
         boolean FCM_refresh = sp.getBoolean("FCM_refresh", false);
         if( response.equals("reg") || FCM_refresh )
         {
            if( !deviceId.equals("0"))
            {
               // The token is fetched asynchronously and only the success path is handled, so a
               // failed fetch leaves every flag as it was.
               FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener( new OnSuccessListener<InstanceIdResult>()
               {
                  @Override
                  public void onSuccess(InstanceIdResult instanceIdResult) 
                  {
                     String newToken = instanceIdResult.getToken();
                     
                     SharedPreferences sp = getSharedPreferences( MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
                     SharedPreferences.Editor speditor = sp.edit();
                     
                     // Marks the settings as needing an upload; only SettingsUploadTask clears
                     // this flag, after the server answers "ok".
                     speditor.putBoolean("eqn_upload_options", true);
                     speditor.apply();
                     
                     // An empty token is handled like a token that is not ready yet and only sets
                     // the retry flag.
                     if( !newToken.equalsIgnoreCase("") )
                     {
                        // When the network is up, RegIdUploadTask takes over and later decides
                        // whether FCM_refresh is cleared or set.
                        if( isNetworkAvailable() )
                           uploadRegistrationId(newToken);
                        else
                        {
                           // With no network the token is not sent now and the retry flag makes
                           // the next reply-handling pass try again.
                           speditor.putBoolean("FCM_refresh", true);
                           speditor.apply();
                        }
                     }
                     else
                     {
                        // token ancora non inizializzato
                        speditor.putBoolean("FCM_refresh", true);
                        speditor.apply();
                     }
                  }
               });
            }
            else
            {
               // With no server id the token has nothing to be tied to, so only the retry flag is
               // set.
               speditor.putBoolean("FCM_refresh", true);
               speditor.apply();
            }
         }
      }
   }
   
   /**
    * Posts the messaging token together with the current and previous ids and the stored
    * coordinates; the server answers "nok" or a new numeric id, which decides the flags and
    * whether the settings follow.
    */
   protected class RegIdUploadTask extends AsyncTask<Context, Integer, String>
   {
      String response = "";
      /**
       * Lets onPostExecute tell a network error apart from a reply that is merely empty or
       * unexpected.
       */
      boolean failed;
      
      String deviceId, oldDeviceId, regId;
      float latitude, longitude;
      
      public RegIdUploadTask(String deviceId, String oldDeviceId, String regId, float latitude, float longitude)
      { 
         this.deviceId = deviceId;
         this.oldDeviceId = oldDeviceId;
         this.regId = regId;
         this.latitude = latitude;
         this.longitude = longitude;
      }
      
      @Override
      protected String doInBackground(Context... params)
      {
         String postBody;
         InputStream instream;
         
         Map<String, String> paramsmap = new HashMap<>();
         paramsmap.put("u_id", deviceId);
         // The previous id comes from "android_id_64" and becomes "0" after each successful
         // registration.
         paramsmap.put("u_id_old", oldDeviceId);
         paramsmap.put("r_id", regId);
         paramsmap.put("lat", Float.toString(latitude));
         paramsmap.put("lon", Float.toString(longitude));
         
         postBody = FormEncoder.encode(paramsmap);
         
         HttpURLConnection urlConnection = null;
         URL url;
         
         try 
         {
            url = new URL(getString(R.string.server_name)+"distquake_upload_gcm_regid2.php");
            // Unlike the other two requests, this connection is wrapped by the Firebase
            // performance instrumentation before use.
            urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            urlConnection.setDoOutput(true);
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
            urlConnection.setRequestMethod("POST");
            
            urlConnection.setFixedLengthStreamingMode(postBody.getBytes().length);
            PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
            out.print(postBody);
            out.close();
            
            instream = new BufferedInputStream(urlConnection.getInputStream());
            
            BufferedReader in = new BufferedReader(new InputStreamReader(instream, StandardCharsets.UTF_8));
            String line;
            StringBuilder sb = new StringBuilder();
            while ((line = in.readLine()) != null)
               sb.append(line);
            
            instream.close();
            
            response = sb.toString();
            failed = false;
         }
         catch (IOException e) 
         {
            failed = true;
         }
         finally 
         {
            if( urlConnection != null )
               urlConnection.disconnect();
         }
         return "COMPLETE!";
      }
      
      @Override
      protected void onPostExecute(String result) 
      {
         super.onPostExecute(result);
         
         SharedPreferences sp = getSharedPreferences( MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
         SharedPreferences.Editor speditor = sp.edit();
         
         if( !failed )
         {
            // "nok" is matched ignoring case; any other reply is expected to be the new id as
            // digits.
            if( response.equalsIgnoreCase("nok") )
            {
               speditor.putBoolean("FCM_refresh", true);
               speditor.apply();
            }
            else
            {
               int android_new_id = 0;
               try 
               {
                  // For example, "1234" parses to 1234 and is kept; "12ab" throws and sets the
                  // retry flag; "0" parses but falls into the retry branch below.
                  android_new_id = Integer.parseInt(response);
               }
               catch (NumberFormatException ex)
               {
                  // attiva FCM_refresh
                  speditor.putBoolean("FCM_refresh", true);
                  speditor.apply();
                  return;
               }
               
               if( android_new_id != 0 )
               {
                  // The raw reply text is stored as the id, not the parsed number, and the old id
                  // is reset so the next token post sends "0" as u_id_old.
                  speditor.putString("android_id_eqn", response);
                  speditor.putString("android_id_64", "0");
                  // A successful registration clears the retry flag, so later location replies
                  // only re-register when the server answers "reg".
                  speditor.putBoolean("FCM_refresh", false);
                  speditor.apply();
                  
                  // upload preferences now!
                  new SettingsUploadTask().execute(JobLocation.this);
               }
               else
               {
                  // attiva FCM_refresh
                  speditor.putBoolean("FCM_refresh", true);
                  speditor.apply();
               }
            }
         }
         else
         {
            // Any network failure during the token post leaves registration pending through the
            // retry flag.
            speditor.putBoolean("FCM_refresh", true);
            speditor.apply();
         }
      }
   }
   
   /**
    * Collects the server id, the last stored coordinates and the user's notification, provider,
    * tsunami, intensity and radius choices, and posts them as one form; a single-line "ok" reply
    * clears the pending-upload flag.
    */
   private class SettingsUploadTask extends AsyncTask<Context, Integer, String>
   {
      String response = "";
      boolean failed;
      
      @Override
      protected String doInBackground(Context... params)
      {
         String postBody;
         InputStream instream;
         
         // Both preference files are read on the background thread, so the values are those
         // present when the task runs, not when it was created.
         SharedPreferences sp = getSharedPreferences( MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
         
         String android_id_eqn = sp.getString("android_id_eqn", "0");
         
         // These are the coordinates last stored by onStartJob, or "0.0" when none were ever
         // stored.
         String lat = Float.toString(sp.getFloat("current_latitude", 0.0f));
         String lon = Float.toString(sp.getFloat("current_longitude", 0.0f));
         
         SharedPreferences sp2 = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
         
         // Each boolean becomes 1 or 0 through toInt, and the defaults apply when the user never
         // changed a setting.
         int eqn_notify_eqn = toInt(sp2.getBoolean("eqn_notify_eqn", true));
         int eqn_notify_alarm = toInt(sp2.getBoolean("eqn_notify_alarm", true));
         int eqn_mail_family = toInt(sp2.getBoolean("eqn_mail_family", true));
         int eqn_notify_manual = toInt(sp2.getBoolean("eqn_notify_manual", true));
         int eqn_notify_official = toInt(sp2.getBoolean("eqn_notify_official", true));
         int eqn_notify_near = toInt(sp2.getBoolean("eqn_notify_near", false));
         int eqn_notify_strong = toInt(sp2.getBoolean("eqn_notify_strong", false));
         String eqn_notify_magnitude = sp2.getString("eqn_notify_magnitude", "2.0");
         
         int provider_usgs = toInt(sp2.getBoolean("provider_usgs", true));
         int provider_emsc = toInt(sp2.getBoolean("provider_emsc", true));
         int provider_ingv = toInt(sp2.getBoolean("provider_ingv", true));
         int provider_ign = toInt(sp2.getBoolean("provider_ign", true));
         int provider_csi = toInt(sp2.getBoolean("provider_csi", true));
         int provider_jma = toInt(sp2.getBoolean("provider_jma", true));
         int provider_ineter = toInt(sp2.getBoolean("provider_ineter", true));
         int provider_ssn = toInt(sp2.getBoolean("provider_ssn", true));
         int provider_sgc = toInt(sp2.getBoolean("provider_sgc", true));
         int provider_rsn = toInt(sp2.getBoolean("provider_rsn", true));
         int provider_csn = toInt(sp2.getBoolean("provider_csn", true));
         int provider_funvisis = toInt(sp2.getBoolean("provider_funvisis", true));
         int provider_geonet = toInt(sp2.getBoolean("provider_geonet", true));
         int provider_inpres = toInt(sp2.getBoolean("provider_inpres", true));
         int provider_igepn = toInt(sp2.getBoolean("provider_igepn", true));
         int provider_phivolcs = toInt(sp2.getBoolean("provider_phivolcs", true));
         int provider_igp = toInt(sp2.getBoolean("provider_igp", true));
         int provider_uasd = toInt(sp2.getBoolean("provider_uasd", true));
         
         int n_tsu = toInt(sp2.getBoolean("tsunami_notify", true));
         int n_tsu_car = toInt(sp2.getBoolean("tsunami_area_carribean", true));
         int n_tsu_pac = toInt(sp2.getBoolean("tsunami_area_pacific", true));
         int n_tsu_haw = toInt(sp2.getBoolean("tsunami_area_hawaii", true));
         
         String intensity = sp2.getString("eqn_intensity", "0");
         String intensity_alarm = sp2.getString("eqn_intensity_alarm", "0");
         
         int eqn_notify_nointensity = toInt(sp2.getBoolean("eqn_notify_nointensity", true));
         int eqn_notify_nointensity_alarm = toInt(sp2.getBoolean("eqn_notify_nointensity_alarm", true));
         String eqn_notify_magnitude_strong = sp2.getString("eqn_notify_magnitude_strong", "7.5");
         
         // The radius settings are stored as text, so these four must hold integer text for
         // parseInt; the other three radii are sent as text unchanged.
         int eqn_notify_radius = Integer.parseInt(sp2.getString("eqn_notify_radius", "300"));
         int eqn_notify_radius_alarm = Integer.parseInt(sp2.getString("eqn_notify_radius_alarm", "300"));
         int eqn_notify_radius_strong = Integer.parseInt(sp2.getString("eqn_notify_radius_strong", "600"));
         int eqn_notify_radius_alarm_strong = Integer.parseInt(sp2.getString("eqn_notify_radius_alarm_strong", "600"));
         String eqn_notify_radius_manual = sp2.getString("eqn_notify_radius_manual", "300");
         String eqn_notify_radius_official = sp2.getString("eqn_notify_radius_official", "1000");
         String eqn_notify_radius_near = sp2.getString("eqn_notify_radius_near", "100");
         
         // compile all the enabled/disabled dicitors
         boolean notify_eqn = (eqn_notify_eqn + eqn_notify_alarm + eqn_mail_family) > 0;
         
         // intensity on
         boolean notify_intensity = true;
         // The intensity mode is sent as 1 only when both intensity settings differ from "0"; for
         // example "3" and "0" give 0.
         if( intensity.equals("0") || intensity_alarm.equals("0") )
            notify_intensity = false;
         
         // compile all unknownintensity settings
         int notify_unknownintensity = Math.max(eqn_notify_nointensity, eqn_notify_nointensity_alarm);
         
         // compile noalarm and alarm
         int r_e_mild = Math.max(eqn_notify_radius, eqn_notify_radius_alarm);
         // Each pair of radii is merged into its larger value, for example a radius of 300 and an
         // alarm radius of 500 give r_e_mild 500.
         int r_e_strong = Math.max(eqn_notify_radius_strong, eqn_notify_radius_alarm_strong);
         
         Map<String, String> paramsmap = new HashMap<>();
         paramsmap.put("u_id", android_id_eqn);
         paramsmap.put("ios", "0"); // android
         
         paramsmap.put("lat", lat);
         paramsmap.put("lon", lon);
         
         // notify_eqn is true when at least one of the three flags is 1, for example 0+1+0 = 1
         // gives "1".
         paramsmap.put("n_e", Integer.toString(notify_eqn ? 1 : 0));
         paramsmap.put("n_m", Integer.toString(eqn_notify_manual));
         paramsmap.put("n_o", Integer.toString(eqn_notify_official));
         paramsmap.put("n_o_near", Integer.toString(eqn_notify_near));
         paramsmap.put("n_o_strong", Integer.toString(eqn_notify_strong));
         paramsmap.put("n_o_mag", eqn_notify_magnitude);
         
         paramsmap.put("n_o_usgs", Integer.toString(provider_usgs));
         paramsmap.put("n_o_emsc", Integer.toString(provider_emsc));
         paramsmap.put("n_o_ingv", Integer.toString(provider_ingv));
         paramsmap.put("n_o_ign", Integer.toString(provider_ign));
         paramsmap.put("n_o_csi", Integer.toString(provider_csi));
         paramsmap.put("n_o_jma", Integer.toString(provider_jma));
         paramsmap.put("n_o_ineter", Integer.toString(provider_ineter));
         paramsmap.put("n_o_ssn", Integer.toString(provider_ssn));
         paramsmap.put("n_o_sgc", Integer.toString(provider_sgc));
         paramsmap.put("n_o_rsn", Integer.toString(provider_rsn));
         paramsmap.put("n_o_csn", Integer.toString(provider_csn));
         paramsmap.put("n_o_funvisis", Integer.toString(provider_funvisis));
         paramsmap.put("n_o_geonet", Integer.toString(provider_geonet));
         paramsmap.put("n_o_inpres", Integer.toString(provider_inpres));
         paramsmap.put("n_o_igepn", Integer.toString(provider_igepn));
         paramsmap.put("n_o_phivolcs", Integer.toString(provider_phivolcs));
         paramsmap.put("n_o_igp", Integer.toString(provider_igp));
         paramsmap.put("n_o_uasd", Integer.toString(provider_uasd));
         
         paramsmap.put("n_tsu", Integer.toString(n_tsu));
         paramsmap.put("n_tsu_car", Integer.toString(n_tsu_car));
         paramsmap.put("n_tsu_pac", Integer.toString(n_tsu_pac));
         paramsmap.put("n_tsu_haw", Integer.toString(n_tsu_haw));
         
         paramsmap.put("n_e_type", Integer.toString(notify_intensity ? 1 : 0));
         paramsmap.put("n_e_unk", Integer.toString(notify_unknownintensity));
         paramsmap.put("n_o_strmag", eqn_notify_magnitude_strong);
         
         paramsmap.put("r_e_mild", Integer.toString(r_e_mild));
         paramsmap.put("r_e_strong", Integer.toString(r_e_strong));
         
         paramsmap.put("r_m", eqn_notify_radius_manual);
         paramsmap.put("r_o", eqn_notify_radius_official);
         paramsmap.put("r_o_near", eqn_notify_radius_near);
         
         postBody = FormEncoder.encode(paramsmap);
         
         HttpURLConnection urlConnection = null;
         URL url;
         
         try 
         {
            url = new URL(getString(R.string.server_name)+"distquake_upload_settings9.php");
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
            urlConnection.setRequestMethod("POST");
            
            urlConnection.setFixedLengthStreamingMode(postBody.getBytes().length);
            PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
            out.print(postBody);
            out.close();
            
            instream = new BufferedInputStream(urlConnection.getInputStream());
            
            BufferedReader in = new BufferedReader(new InputStreamReader(instream, StandardCharsets.UTF_8));
            String line;
            StringBuilder sb = new StringBuilder();
            // Unlike the other two requests, each line keeps a trailing "\n", so a one-line "ok"
            // reply becomes "ok\n", the exact value onPostExecute compares against.
            while ((line = in.readLine()) != null)
               sb.append(line+"\n");
            
            instream.close();
            
            response = sb.toString();
            failed = false;
         }
         catch (IOException e) 
         {
            failed = true;
         }
         finally 
         {
            if( urlConnection != null )
               urlConnection.disconnect();
         }
         return "COMPLETE!";
      }
      
      @Override
      protected void onPostExecute(String result) 
      {
         super.onPostExecute(result);
         
         // Any failure or any other reply leaves eqn_upload_options true, so the settings stay
         // marked as not yet uploaded.
         if( !failed && response.equals("ok\n"))
         {
            SharedPreferences sp = getSharedPreferences( MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor speditor = sp.edit();
            speditor.putBoolean("eqn_upload_options", false);
            speditor.apply();
         }
      }
   }
   
   public int toInt(boolean bool) {
      return bool ? 1 : 0;
   }
   
   /**
    * Reads both ids and the stored coordinates and starts RegIdUploadTask with the new token; it
    * is called from the token listener only when the network is up.
    */
   public void uploadRegistrationId(String newToken) 
   {
      SharedPreferences sp = getSharedPreferences( MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
      String deviceId = sp.getString("android_id_eqn", "0");
      String oldDeviceId = sp.getString("android_id_64", "0");
      float latitude = sp.getFloat("current_latitude", 0.0f);
      float longitude = sp.getFloat("current_longitude", 0.0f);
      
      // This service is passed as the Context argument, although doInBackground never reads it.
      new RegIdUploadTask(deviceId, oldDeviceId, newToken, latitude, longitude).execute(this);
   }
}
