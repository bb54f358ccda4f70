/*
 * Turns the phone into a seismometer while it charges with the screen off. The accelerometer's
 * magnitude is calibrated into a baseline and a deviation, then judged in short windows. A window
 * deviating over 1.8 times the calibration is reported to the server by reportEvent, run through
 * sendAlert and RetryTask, and a larger one can start PlayerService. Receivers registered in
 * onStartCommand turn power, screen, network and app broadcasts into shared fields such as
 * location, alertPending and alertInProgress. Family alerts pass from AddressLookupTask to
 * AlertSendTask for Gmail or SMS, AlarmPlayReceiver shows the overlay for remote detections, and
 * onDestroy undoes onStartCommand's registrations.
 */
package com.solvono.distquakenoads;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import androidx.core.app.NotificationCompat;
import android.telephony.SmsManager;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.repackaged.org.apache.commons.codec.binary.Base64;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.Message;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Δημιουργεί ένα service που παρακολουθεί την επιτάχυνση 
 * για να χρησιμοποιηθεί σαν σεισμόμετρο ώστε να εντοπιστεί
 * η υποψία σεισμικού κύματος και να πραγματοποιηθεί ανάλογη
 * ειδοποίηση προς το Διαδίκτυο
 * 
 * @see com.solvono.distquakenoads.PlayerService
 */
public class SensorService extends Service
		implements SensorEventListener,
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, 
		LocationListener {

	private SensorManager sensorManager;
	private Sensor accelerometer;
	private Sensor magnetometer;
	private PowerReceiver powerReceiver;
	private ScreenReceiver screenReceiver;
	private MainOnReceiver mainReceiver;
	private ConnectivityReceiver connectivityReceiver;
	private PowerManager.WakeLock wakeLock;
	private MailRequestReceiver mailReceiver;
	private SmsRequestReceiver smsReceiver;
	private MediumRequestReceiver mediumReceiver;
	private GeoRequestReceiver geoReceiver;
	private SendInfoReceiver sendInfoReceiver;
	private StopReceiver stopReceiver;
	private LatLonReceiver latLonReceiver;
	private CalibrationReceiver calibrationReceiver;
	private AlarmPlayReceiver alarmPlayReceiver;
	private AlarmStopReceiver alarmStopReceiver;
	
	/**
	 * Set by the mainOn broadcast from the main screen. While it is true, location, power and
	 * screen changes also push broadcastState so that screen stays current.
	 */
	private boolean mainOn;
	private boolean powerConnected; // μεταβλητή που αποθηκεύει εάν το κινητό είναι συνδεδεμένο στο φορτιστή
	/**
	 * Previous power state. PowerReceiver compares against it only to decide whether to log a
	 * charge change, then overwrites it at the end of each broadcast.
	 */
	private boolean wasPowerConnected;
	private boolean screenOn;
	/**
	 * Previous screen state; ScreenReceiver logs a screen change only when the new state differs
	 * from it.
	 */
	private boolean wasScreenOn;
	private boolean networkConnected;
	/**
	 * Latest raw accelerometer axes in m/s². Only their vector length is used, so the phone's
	 * orientation does not change the magnitude.
	 */
	private float[] accelerationValues = new float[3]; // η τρέχουσα επιτάχυνση στους 3 άξονες
	private float[] magneticCurrent = new float[3]; // η τρέχουσα μαγνητική κατάσταση
	private float[] magneticReference = new float[3]; // η προηγούμενη μαγνητική κατάσταση του κινητού μας
	private double pitch; // pitch προσανατολισμός της συσκευής
	private double roll; // roll προσανατολισμός της συσκευής
	/**
	 * nanoTime of the last orientation comparison; pitch and roll are checked against the stored
	 * reference at most once a second.
	 */
	private long lastOrientationTime; // μεταβλητή που αποθηκεύει πότε έγινε η τελευταία μέτρηση του προσανατολισμού
	/**
	 * Holds up to 20000 raw magnitudes collected before calibration. Calibration ends when
	 * sampleCount reaches 19999 or 120 s after calibrationStartNanos, whichever comes first.
	 */
	private float [] sampleWindow = new float[20000]; // τα δείγματα της βαθμονόμησης
	/**
	 * One detection window of baseline-corrected magnitudes. A window closes at 3 s with at least
	 * 64 samples, or at 1023 samples, so indices 0 to 1022 are the ones written.
	 */
	private float[] sampleBuffer = new float[1024]; // το κινητό παράθυρο 
	/**
	 * Set by resetState. The sensor loop ignores all samples for 10 s after it and forces
	 * calibration to finish 120 s after it.
	 */
	private long calibrationStartNanos = 0; // πότε ξεκίνησε η βαθμονόμηση του αισθητήρα
	/**
	 * Wall-clock ms bounds of the last judged window; reportEvent formats them into the log line
	 * and names the wave file after the start.
	 */
	private long eventStartTime;
	private long eventEndTime;
	/**
	 * Start of the current window, in wall-clock ms for the log and in nanoTime for the 3-second
	 * test; both are set when bufferCount is 0.
	 */
	private long windowStartMillis;
	private long windowStartNanos;
	/**
	 * nanoTime when calibration last succeeded; resetState and reportEvent add the minutes since
	 * it to the stored eqn_monitoring total.
	 */
	private long monitoringStartNanos;
	private long lastMagneticTime;
	/**
	 * nanoTime of the last vibration actually sent; a new vibration report needs 60 s more.
	 */
	private long lastEventTime = 0;
	/**
	 * nanoTime of the last window strong enough for the local alarm, so the alarm sound is started
	 * at most once per 300 s.
	 */
	private long lastVibrationTime = 0;
	/**
	 * Set by resetState so the next magnetometer or accelerometer sample becomes the fresh
	 * reference, instead of being compared with one taken before the reset.
	 */
	private boolean firstMagneticSample;
	private boolean firstOrientationSample;
	private LocationRequest locationRequest;
	private Location location;
	/**
	 * Multiplier on the 1.8× report threshold that the local alarm must also exceed; set by
	 * loadSensitivity.
	 */
	private float alertSensitivity;

	/**
	 * Place name filled by PlaceNameTask and sent by broadcastGeo; AddressLookupTask has its own
	 * field of the same name for alert texts.
	 */
	private String address;

	private CountDownTimer waveTimer;
	/**
	 * Position to one decimal for broadcastState, e.g. 37.9838 becomes 38.0; null until the first
	 * fix.
	 */
	private String latitudeText;
	private String longitudeText;
	private GoogleApiClient googleApiClient;
	/**
	 * Created in AddressLookupTask.onPostExecute and read again by the AlertSendTask it starts to
	 * find the sending account, so the two run in that order.
	 */
	private GoogleAccountCredential accountCredential;
	/**
	 * The single OAuth scope requested: composing and sending mail through the Gmail API.
	 */
	private static final String[] GMAIL_SCOPES = { "https://www.googleapis.com/auth/gmail.compose" };

	/**
	 * Serialises the MIME message and sends it as the given user; the id 'me' used by
	 * AlertSendTask means the credential's own account. Failures come back as IOException,
	 * including the consent-required subclass that AlertSendTask handles.
	 */
	public static Message sendMessage(Gmail service, String userId,
			MimeMessage email) throws IOException, MessagingException {
		Message message = toGmailMessage(email);

		return service.users().messages().send(userId, message).execute();
	}

	/**
	 * The Gmail API takes the whole RFC 822 message in its raw field as URL-safe Base64. The
	 * message is therefore written out to bytes first and encoded without line breaks.
	 */
	public static Message toGmailMessage(MimeMessage email)
			throws IOException, MessagingException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		email.writeTo(buffer);
		byte[] bytes = buffer.toByteArray();
		String encodedEmail = Base64.encodeBase64URLSafeString(bytes);
		Message message = new Message();
		message.setRaw(encodedEmail);
		return message;
	}

	/**
	 * Builds a plain-text message from the sender account. Each recipient string is tested against
	 * the platform email pattern, so blank preference slots add nobody, and a message can end up
	 * with no recipients at all.
	 */
	public static MimeMessage createMimeMessage(String from, String[] tos,
			String subject, String bodyText) throws MessagingException {
		Properties props = new Properties();
		// An empty Properties set is enough, because the session only helps build the message;
		// sending goes through the Gmail API, not a mail transport.
		Session session = Session.getDefaultInstance(props, null);
		MimeMessage email = new MimeMessage(session);
		email.setFrom(new InternetAddress(from));
		// μόνο οι έγκυρες διευθύνσεις γίνονται παραλήπτες
		for (int i = 0; i < tos.length; i++) {
			if (Patterns.EMAIL_ADDRESS.matcher(tos[i]).matches()) {
				email.addRecipient(javax.mail.Message.RecipientType.TO,
						new InternetAddress(tos[i]));
			}
		}
		email.setSubject(subject);
		email.setText(bodyText);
		return email;
	}

	/**
	 * Mean magnitude from calibration, subtracted from every later sample so that a still phone
	 * reads near 0. It is 0 while uncalibrated, so calibration samples are raw magnitudes near
	 * 9.81.
	 */
	private float baseline = 0;
	/**
	 * Calibration spread: min and max relative to the mean, and the standard deviation. The 9999
	 * and -9999 sentinels remain until a calibration finishes, and in the meantime they are sent
	 * as cal_min and cal_max.
	 */
	private float minDeviation = 9999;
	private float maxDeviation = -9999;
	private float stdDeviation = 9999;
	/**
	 * Fill counts of sampleWindow and sampleBuffer; both restart at 0 after each calibration end
	 * and after each judged window.
	 */
	private int sampleCount = 0;
	private int bufferCount = 0;
	/**
	 * True only after a calibration whose spread stayed within ±0.2; detection windows are
	 * collected only while it holds.
	 */
	private boolean calibrated = false;

	/**
	 * Copy of the window that last crossed the report threshold; reportEvent writes it to a wave
	 * file after the server accepts a vibration report.
	 */
	private float[] waveData; 
	/**
	 * Gates the diagnostic log lines. Service start and stop, report results and location-service
	 * connection lines are written whatever its value.
	 */
	private boolean logEnabled = false;
	/**
	 * nanoTime of the detection a report refers to; reportEvent sends the seconds since then as
	 * d_not.
	 */
	private long detectionTime;
	private boolean sensorsRegistered;
	/**
	 * Type of the report awaiting resend, '0' for the watchdog or '1' for a vibration; read by
	 * ConnectivityReceiver.
	 */
	private String alertType = "0";
	private float peakAcceleration;
	/**
	 * alertPending marks a report still owed, either for lack of network or because the post was
	 * refused. alertInProgress is true from sendAlert until RetryTask finishes, and it blocks new
	 * reports in between.
	 */
	private boolean alertPending;
	private boolean alertInProgress;
	/**
	 * The lookup most recently started; each request replaces the reference, and an older task
	 * still runs to completion.
	 */
	private AddressLookupTask addressTask;

	/**
	 * The overlay dialog of the last remote alert, used again by AlarmStopReceiver and by the two
	 * timers.
	 */
	private androidx.appcompat.app.AlertDialog alertDialog;

	private CountDownTimer mapTimer;
	
	/**
	 * Records whether the wake lock is held. Because the lock is not reference counted, the
	 * receivers acquire and release it only when this flag says the state must change.
	 */
	private boolean wakeLockHeld;
	private boolean notifyFailed;

	private DataOutputStream accelerationLog;
	private DataOutputStream timeLog;
	/**
	 * While false, the raw dumps test1.txt and test2.txt are neither opened nor written. When
	 * true, each measured sample appends its magnitude and nanoTime to them.
	 */
	private boolean recordData = false;
	private AlarmManager alarmManager;
	/**
	 * Failed reports since the last accepted one. RetryTask schedules its delayed retry only when
	 * the count is exactly 1, and any success sets it back to 0.
	 */
	private int failureCount = 0;
	
	/**
	 * Writes each sample as a 4-byte big-endian float to the named file under the app's data
	 * directory, so n samples give 4n bytes. An existing file of that name is overwritten, and
	 * errors are only logged.
	 */
	private void writeFloatsToFile(float[] samples, String filename) {
		ApplicationInfo apInfo = getApplicationInfo();
		String dir = apInfo.dataDir;
		String path = dir + "/files/" + filename;
		DataOutputStream os = null;
		try {
			os = new DataOutputStream(new FileOutputStream(path));
			for (float sample : samples) {
				os.writeFloat(sample);
			}
		} catch (IOException e) {
			Log.d("EQN",e.getMessage());
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					Log.d("EQN",e.getMessage());
				}
			}
		}
	}
	
	/**
	 * Posts the notification and source settings to the server. onPostExecute clears
	 * eqn_upload_options only on the exact reply 'ok', so SendInfoReceiver uploads again on each
	 * sendinfo until the server confirms.
	 */
	private class SettingsUploadTask extends AsyncTask<Context, Void, String>
	{
		boolean failed;
		String response = "";

		@Override
		protected String doInBackground(Context... arg0) {
			// The ids come from the shared app preferences, with '0' when none is stored; the
			// switches come from the default settings preferences.
			SharedPreferences prefs = getSharedPreferences(MainActivity.class.getSimpleName(),Context.MODE_PRIVATE);
			String android_id_64 = prefs.getString("android_id_64", "0");
			SharedPreferences oPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			int oNotifyEQN = boolToInt(oPref.getBoolean("eqn_notify_eqn",true));
			int oNotifyAlarm = boolToInt(oPref.getBoolean("eqn_notify_alarm",true));
			int oNotifyMail = boolToInt(oPref.getBoolean("eqn_mail_family", true));
			int oNotifyManual = boolToInt(oPref.getBoolean("eqn_notify_manual",true));
			int oNotifyOfficial = boolToInt(oPref.getBoolean("eqn_notify_official",true));
			int oNotifyNear = boolToInt(oPref.getBoolean("eqn_notify_near", false));
			String oNotifyMagnitude = oPref.getString("eqn_notify_magnitude", "2.0");
			int oUsgs = boolToInt(oPref.getBoolean("provider_usgs",true));
			int oEmsc = boolToInt(oPref.getBoolean("provider_emsc",true));
			int oIngv = boolToInt(oPref.getBoolean("provider_ingv",true));
			int oIgn = boolToInt(oPref.getBoolean("provider_ign",true));
			int oCsi = boolToInt(oPref.getBoolean("provider_csi",true));
			int oJma = boolToInt(oPref.getBoolean("provider_jma",true));
			int oIneter = boolToInt(oPref.getBoolean("provider_ineter",true));
			int oSSN = boolToInt(oPref.getBoolean("provider_ssn",true));
			int oSgc = boolToInt(oPref.getBoolean("provider_sgc",true));
			int oRsn = boolToInt(oPref.getBoolean("provider_rsn",true));
			int oCsn = boolToInt(oPref.getBoolean("provider_csn",true));
			int oFunvisis = boolToInt(oPref.getBoolean("provider_funvisis",true));
			int oGeonet = boolToInt(oPref.getBoolean("provider_geonet",true));
			int oInpres = boolToInt(oPref.getBoolean("provider_inpres",true));
			int oIgepn = boolToInt(oPref.getBoolean("provider_igepn",true));
			int oPhivolcs = boolToInt(oPref.getBoolean("provider_phivolcs",true));
			// n_e is 1 if any of the three local alert switches is on. For example, notify off,
			// alarm on and mail off give 0 + 1 + 0 = 1; only all three off give 0.
			int eqn = oNotifyEQN + oNotifyAlarm + oNotifyMail;
			int eqnFlag = (eqn>0)? 1:0;

			String urlParameters = "";
			Map<String, String> post_map = new HashMap<String, String>();
			post_map.put("u_id", android_id_64);
			post_map.put("n_e", Integer.toString(eqnFlag));
			post_map.put("n_m", Integer.toString(oNotifyManual));
			post_map.put("n_o", Integer.toString(oNotifyOfficial));
			post_map.put("n_o_near", Integer.toString(oNotifyNear));
			post_map.put("n_o_mag", oNotifyMagnitude);
			post_map.put("n_o_usgs", Integer.toString(oUsgs));
			post_map.put("n_o_emsc", Integer.toString(oEmsc));
			post_map.put("n_o_ingv", Integer.toString(oIngv));
			post_map.put("n_o_ign", Integer.toString(oIgn));
			post_map.put("n_o_csi", Integer.toString(oCsi));
			post_map.put("n_o_jma", Integer.toString(oJma));
			post_map.put("n_o_ineter", Integer.toString(oIneter));
			post_map.put("n_o_ssn", Integer.toString(oSSN));
			post_map.put("n_o_sgc", Integer.toString(oSgc));
			post_map.put("n_o_rsn", Integer.toString(oRsn));
			post_map.put("n_o_csn", Integer.toString(oCsn));
			post_map.put("n_o_funvisis", Integer.toString(oFunvisis));
			post_map.put("n_o_geonet", Integer.toString(oGeonet));
			post_map.put("n_o_inpres", Integer.toString(oInpres));
			post_map.put("n_o_igepn", Integer.toString(oIgepn));
			post_map.put("n_o_phivolcs", Integer.toString(oPhivolcs));
			urlParameters = FormEncoder.encode(post_map);
	    	HttpURLConnection urlConnection = null;
	        URL url;
	        InputStream in;
			try {
				url = new URL(getString(R.string.server_name)+ "distquake_upload_settings5.php");
				urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
		    	urlConnection.setDoOutput(true);
			    urlConnection.setConnectTimeout(1000*10);
			    urlConnection.setReadTimeout(1000*10);
			    urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
			    urlConnection.setRequestMethod("POST");
			    // Fixed-length mode needs the byte count up front. The encoded body is plain
			    // ASCII, so the String's default-charset length equals what PrintWriter writes.
			    urlConnection.setFixedLengthStreamingMode(urlParameters.getBytes().length);
			    PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
			    out.print(urlParameters);
			    out.close();
			    in = new BufferedInputStream(urlConnection.getInputStream());
			    BufferedReader reader = new BufferedReader(new InputStreamReader(in,"UTF-8"));
			    StringBuilder sb = new StringBuilder();
			    String line = null;
			    // readLine drops line ends and each line gets '\n' back, so a one-line reply ok
			    // becomes 'ok\n', the form compared after the request.
			    while ((line = reader.readLine()) != null) {
			        sb.append(line).append("\n");
			    }
			    in.close();
			    response = sb.toString();
				failed = false;
			} catch (IOException e) {
				failed = true;
			} finally {
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}
			// The returned text is ignored; the outcome travels in failed and response.
			return "COMPLETE!";
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			// An IOException, including an HTTP error status thrown by getInputStream, leaves
			// failed set, so eqn_upload_options stays true and the next sendinfo uploads again.
			if (!failed) {
				if (response.equals("ok\n"))
				{
					SharedPreferences prefs = getSharedPreferences(MainActivity.class.getSimpleName(),Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("eqn_upload_options", false);
					editor.apply();
				}
			}
		}
	}
	
	/**
	 * Downloads the map image off the main thread and, when it decodes, puts the same bitmap in
	 * both views. static_map_temp keeps the clean map, while mapTimer redraws static_map with the
	 * wave circle.
	 */
	private class MapLoadTask extends AsyncTask<String, Void, Bitmap>{

		boolean failed = false;
		ImageView mapView;
		ImageView tempMapView;
		
		private MapLoadTask(final ImageView mapView,final ImageView tempMapView)
		{
			this.mapView = mapView;
			this.tempMapView = tempMapView;
		}
		
		@Override
		protected Bitmap doInBackground(String... urls) {
			String urldisplay = urls[0];
			Bitmap mIcon1 = null;
			// try-with-resources closes the stream whether decoding succeeds or not.
			try (InputStream in = FirebasePerfUrlConnection.openStream(new URL(urldisplay))) {
				mIcon1 = BitmapFactory.decodeStream(in);
			} catch (Exception | OutOfMemoryError e) {
				this.failed = true;
			}
			return mIcon1;
		}

		@Override
		protected void onPostExecute(Bitmap result)
		{
			// decodeStream returns null for unreadable data without throwing; in that case null is
			// set and the map stays blank.
			if (!this.failed)
			{
				mapView.setImageBitmap(result);
				
				tempMapView.setImageBitmap(result);
			}
		}
	}
	
	/**
	 * Uploads the Firebase token with the 64-bit id and the older integer id. The token is stored
	 * in every outcome. FCM_pending becomes false on 'ok' and true on any other reply or failure,
	 * while 'migrated' leaves it as it was.
	 */
	protected class TokenUploadTask extends AsyncTask<Context, Void, String> {
		boolean failed;
		String response = "";
		String token;

		public TokenUploadTask(String token) {
			this.token = token;
		}

		@Override
		protected String doInBackground(Context... arg0) {

			SharedPreferences prefs = getSharedPreferences(MainActivity.class.getSimpleName(),Context.MODE_PRIVATE);
			String android_id_64 = prefs.getString("android_id_64", "0");
			int android_id_old = prefs.getInt("android_id", 0);

			String urlParameters = "";
			Map<String, String> post_map = new HashMap<String, String>();
			post_map.put("u_id", android_id_64);
			post_map.put("u_id_old", Integer.toString(android_id_old));
			post_map.put("r_id", token);
			urlParameters = FormEncoder.encode(post_map);
			HttpURLConnection urlConnection = null;
			URL url;
			InputStream in;
			try {
				url = new URL(getString(R.string.server_name)+ "distquake_upload_gcm_regid.php");
				urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
				urlConnection.setDoOutput(true);
				urlConnection.setConnectTimeout(1000 * 10);
				urlConnection.setReadTimeout(1000 * 10);
				urlConnection.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded;charset=utf-8");
				urlConnection.setRequestMethod("POST");
				urlConnection
						.setFixedLengthStreamingMode(urlParameters
								.getBytes().length);
				PrintWriter out = new PrintWriter(
						urlConnection.getOutputStream());
				out.print(urlParameters);
				out.close();
				in = new BufferedInputStream(urlConnection.getInputStream());
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(in, "UTF-8"));
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line).append("\n");
				}
				in.close();
				response = sb.toString();
				failed = false;
			} catch (IOException e) {
				failed = true;
			} finally {
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}
			return "COMPLETE!";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			SharedPreferences prefs = getSharedPreferences(MainActivity.class.getSimpleName(),Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			
			// The token is stored before the outcome is checked, so the latest token is kept even
			// when the upload fails.
			editor.putString("FCM_token",token);
				if (!failed) {
					if (response.equalsIgnoreCase("ok\n")) {
						editor.putBoolean("FCM_pending",false);
					} else if (response.equalsIgnoreCase("migrated\n")) {
						// Removing android_id makes every later upload send u_id_old as 0, the
						// getInt default.
						editor.remove("android_id");
						editor.apply();
					} else {
						// Any other reply keeps the token marked pending for a later attempt.
						editor.putBoolean("FCM_pending",true);
					}
				} else {
					editor.putBoolean("FCM_pending",true);
				}
			editor.apply();
		}
	}
	
	// απόσταση σε km μεταξύ δύο σημείων (τύπος haversine)
	public double distanceKm(double lat1, double lng1, double lat2, double lng2) {
		// Degrees become radians by /360×2π. Example: two points 1° of latitude apart on one
		// meridian give dLat 0.017453. Then a = sin²(0.0087266) ≈ 7.615e-5, c ≈ 0.017453 rad, and
		// the distance is 6371 × 0.017453 ≈ 111.2 km.
		double earthRadius = 6371;
		double dLat = (lat1 - lat2) / 360 * 2 * Math.PI;
		double dLng = (lng1 - lng2) / 360 * 2 * Math.PI;
		double sindLat = Math.sin(dLat / 2);
		double sindLng = Math.sin(dLng / 2);
		double a = Math.pow(sindLat, 2)
				+ Math.pow(sindLng, 2)
				* Math.cos(lat1 / 360 * 2 * Math.PI)
				* Math.cos(lat2 / 360 * 2 * Math.PI);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		return (earthRadius * c);
	}

	public int boolToInt(boolean b) {
		return b ? 1 : 0;
	}
	
	/**
	 * Returns local time as dd/MM/yy HH:mm:ss followed by a form feed, the log's field separator,
	 * so callers append the message right after it. Log lines are then code, date and message.
	 * Code 1 vibration lines add start, end and wave file, giving the six fields that writeLog's
	 * cleanup looks for.
	 */
	public String getTimestamp() {
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy HH:mm:ss",
				Locale.getDefault());
		Calendar cal = Calendar.getInstance();
		return sdf.format(cal.getTime()) + "\f";
	}
	
	/**
	 * Επαναρχικοποίηση ώστε να επανακαλιμπραριστεί το σεισμόμετρο
	 */
	
	public void resetState(int rc) {
		// Any reset makes the sensor loop skip 10 s and then collect a fresh calibration; baseline
		// 0 means the next calibration samples are raw magnitudes again.
		calibrationStartNanos = System.nanoTime();
		boolean wasCalibrated = calibrated;
		calibrated = false;
		baseline = 0;
		stdDeviation = 9999;
		maxDeviation = -9999;
		minDeviation = 9999;
		sampleCount = 0;
		bufferCount = 0;
		// The next orientation and magnetic samples become new references, so the same move that
		// caused a reset does not trigger it again.
		firstOrientationSample = true;
		firstMagneticSample = true;
		
		// Only a calibrated seismometer adds to the stored total. Minutes are nanoseconds / 6E10,
		// rounded: 2.97e12 ns (49.5 min) rounds to 50.
		if (wasCalibrated){
			SharedPreferences prefs = getSharedPreferences(MainActivity.class.getSimpleName(),
	    			Context.MODE_PRIVATE);
		    SharedPreferences.Editor editor = prefs.edit();
			long monitoringTime = Math.round((System.nanoTime()-monitoringStartNanos)/6E10);
			long totalMonitoringTime = prefs.getLong("eqn_monitoring", 0);
			totalMonitoringTime += monitoringTime;
			editor.putLong("eqn_monitoring",totalMonitoringTime);
			editor.apply();
			// Only rc 0 then sends a watchdog report, and only with a non-zero latitude and no
			// report running. rc 0 comes from the movement and orientation checks and from power
			// or screen turning monitoring on. rc 1 comes from calibration requests, failed
			// calibrations, starts, stops and vibration reports.
			if ((rc==0)&&wasCalibrated){
				double alert_latitude = 0;
				if (location != null){
					alert_latitude = location.getLatitude();
				}
				if (!alertInProgress&&alert_latitude!=0){
					detectionTime = System.nanoTime();
					sendAlert("0");
				}
			}
		}
		
		if (logEnabled) {
			String timestampText = "0"
					+ "\f"
					+ getTimestamp()
					+ getResources().getString(
							R.string.update_calibration_requested);
			writeLog(timestampText);
		}
	}
	
	/**
	 * Προγραμματισμός επαναλαμβανόμενου alarm προς το TimeAlarm
	 */
	
	public void scheduleAlarm(long timeInMillis) {
		// First fires TimeAlarm 15 s from now, then every timeInMillis (30 min from
		// onStartCommand) as a wake-up alarm. Request code 0 with FLAG_UPDATE_CURRENT yields the
		// same PendingIntent on every start, so AlarmManager replaces the earlier alarm rather
		// than adding a second.
		Intent intentAlarm = new Intent(this, TimeAlarm.class);

		PendingIntent mAlarmSender = PendingIntent.getBroadcast(this, 0,
				intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);

		// set the alarm for particular time
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
				System.currentTimeMillis() + 15 * 1000, // first run
				timeInMillis, // intervals
				mAlarmSender);
	}

	/**
	 * Counts as online only when an active network exists and is both connected and available; no
	 * ConnectivityManager or no active network gives false.
	 */
	public boolean isNetworkAvailable() {
		boolean networkAvailable = false;
	
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(
				Context.CONNECTIVITY_SERVICE);
		
		if (connectivityManager != null) {
	
			NetworkInfo activeNetworkInfo = connectivityManager
					.getActiveNetworkInfo();
	
			if (activeNetworkInfo != null) {
				networkAvailable = activeNetworkInfo.isConnected();
	
				if (!activeNetworkInfo.isAvailable()) {
					networkAvailable = false;
				}
			}
		}
		
		return networkAvailable;
	}
	
	/**
	 * Υπολογίζει εάν το κινητό είναι συνδεδεμένο στο φορτιστή
	 */
	
	public boolean isPowerConnected() {
		// A null receiver reads the last sticky battery broadcast without registering anything.
		// Only AC and USB count here, while PowerReceiver treats any power-connected broadcast as
		// charging, so a wireless charger can read differently in the two places.
		Intent intent = registerReceiver(null, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));
		if (intent != null) {
			int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
			return plugged == BatteryManager.BATTERY_PLUGGED_AC
					|| plugged == BatteryManager.BATTERY_PLUGGED_USB;
		}
		return false;
	}

	/**
	 * Υπολογίζει εάν η οθόνη είναι ενεργή
	 */
	
	public boolean isScreenOn() {
		// Also stores the answer in screenOn, so the sensor loop's call updates the shared field.
		// isInteractive is used from API 20, the older call below that level.
		PowerManager powermanager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
			screenOn = powermanager.isInteractive();
		} else {
			screenOn = powermanager.isScreenOn();
		}
		return screenOn;
	}
	
	/**
	 * Απενεργοποίηση των αισθητήρων της συσκευής
	 */
	
	public void unregisterSensors() {
		// Clearing calibrated stops detection at once. Every registerSensors call follows a
		// resetState, so monitoring always restarts with a fresh calibration.
		sensorsRegistered = false;
		calibrated = false;
		sensorManager.unregisterListener(this);
		baseline = 0;
		stdDeviation = 9999;
		maxDeviation = -9999;
		minDeviation = 9999;
		lastMagneticTime = 0;
		
		if (logEnabled) {
			String timestampText = "0"
					+ "\f"
					+ getTimestamp()
					+ getResources().getString(
							R.string.update_sensors_unregistered);
			writeLog(timestampText);
		}
	}
	
	/**
	 * Ενεργοποίηση των αισθητήρων της συσκευής
	 */
	
	public void registerSensors() {
		// The accelerometer at the fastest rate feeds calibration and detection; the magnetometer
		// at UI rate only serves the movement check. Missing sensors are skipped, so without an
		// accelerometer nothing is ever measured.
		sampleCount = 0;
		sensorsRegistered = true;

		if (accelerometer != null) {
			sensorManager.registerListener(this, accelerometer,
					SensorManager.SENSOR_DELAY_FASTEST);
		}
		if (magnetometer != null) {
			sensorManager.registerListener(this, magnetometer,
					SensorManager.SENSOR_DELAY_UI);
		}
		
		if (logEnabled) {
			String timestampText = "0"
					+ "\f"
					+ getTimestamp()
					+ getResources().getString(
							R.string.update_sensors_registered);
			writeLog(timestampText);
		}
	}
	
	/**
	 * Γίνεται η εκπομπή εντολής στο επίπεδο εφαρμογής για εμφάνιση μηνύματος σχετικά με την κατάσταση
	 */
	
	public void broadcastState() {
		// Status for the main screen: charging, screen, network, and the one-decimal position
		// texts, which are null before a fix.
		Intent intent = new Intent();
		intent.setAction("com.solvono.distquakenoads");
		intent.putExtra("charge", powerConnected);
		intent.putExtra("screenOn", screenOn);
		intent.putExtra("connected", networkConnected);
		intent.putExtra("lat", latitudeText);
		intent.putExtra("lon", longitudeText);
		sendBroadcast(intent);
	}

	/**
	 * Answers latlonrequest with the position as floats, or 0 and 0 without a fix.
	 */
	public void broadcastLatLon() {
		Intent intent = new Intent();
		intent.setAction("com.solvono.distquakenoads.latlon");
		float latitude = 0;
		float longitude = 0;
		if (location != null) {
			latitude = (float) location.getLatitude();
			longitude = (float) location.getLongitude();
		}
		intent.putExtra("lat", latitude);
		intent.putExtra("lon", longitude);
		sendBroadcast(intent);
	}
	
	
	/**
	 * Answers georequest with the position and the place name that PlaceNameTask left in address.
	 */
	public void broadcastGeo() {
		Intent intent = new Intent();
		intent.setAction("com.solvono.distquakenoads.geo");
		if (location != null) {
			intent.putExtra("lat", location.getLatitude());
			intent.putExtra("lon", location.getLongitude());
			intent.putExtra("address", address);
		} else {
			intent.putExtra("lat", 0);
			intent.putExtra("lon", 0);
			intent.putExtra("address", address);
		}
		sendBroadcast(intent);
	}

	/**
	 * Appends one CR LF-terminated line to log2.txt in the app's files directory; fields within it
	 * are separated by form feeds, as getTimestamp's callers build them.
	 */
	public void writeLog(String timestampText) {
		ApplicationInfo apInfo = getApplicationInfo();
		String dir = apInfo.dataDir;
		String path = dir + "/files/log2.txt";
		File file = new File(path);
		try {
			// όταν το αρχείο ξεπεράσει τα 100000 bytes, διαγράφονται οι κυματομορφές που αναφέρει και το ίδιο το αρχείο
			if (file.exists()) {
				// The read goes through openFileInput, which opens the same log2.txt that path
				// points to, so each listed wave file is found before the log is removed.
				if (file.length() > 100000) {
					try {
						FileInputStream fInput = openFileInput("log2.txt");
						InputStreamReader inputStreamReader = new InputStreamReader(
								fInput);
						BufferedReader bufferedReader = new BufferedReader(
								inputStreamReader);
						String receiveString = "";
						try {
							while ((receiveString = bufferedReader.readLine()) != null) {
								// Split on form feeds. Only lines with six fields and code 1, the
								// vibration lines, carry a wave file name in the last field.
								String[] bands = receiveString.split("\f");
								if (bands.length == 6) {
									int responseCode = Integer
											.parseInt(bands[0]);
									if (responseCode == 1) {
										String archiveFile = bands[5];
										String archiveFilePath = dir + "/files/"
												+ archiveFile;
										file = new File(archiveFilePath);
										if (file.exists()) {
											if (!file.delete()) {
												Log.d("EQN", "Cannot delete");
											}
										}
									}
								}
							}
						} catch (IOException e) {
							Log.d("EQN",e.getMessage());
						}
						inputStreamReader.close();
					} catch (FileNotFoundException e) {
						Log.d("EQN",e.getMessage());
					} catch (IOException e) {
						Log.d("EQN",e.getMessage());
					}
					// file was reused for the wave files, so the log's path is rebuilt before the
					// log itself is deleted; the append below then creates a new file.
					path = dir + "/files/log2.txt";
					file = new File(path);
					if (!file.delete()) {
						Log.d("EQN", "Cannot delete");
					}
				}
			}

			// The line break is added here, so callers pass the line without one.
			timestampText += "\r\n";
			FileOutputStream fos = openFileOutput("log2.txt",
					MODE_APPEND);
			OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
			osw.write(timestampText);
			osw.flush();
			osw.close();
		} catch (IOException e) {
			Log.d("EQN",e.getMessage());
		}
	}
	
	/**
	 * Δίνει τη γνώση στην εφαρμογή εαν ορίστηκε τρέχουσα τοποθεσία στο κινητό
	 */
	
	public boolean hasLocation() {
		// A latitude of exactly 0 counts as no position, the same test every watchdog report
		// makes.
		if (location == null) {
			return false;
		} else {
			if (location.getLatitude() == 0) {
				return false;
			} else {
				return true;
			}
		}
	}

	/**
	 * Disconnects location updates. stopSelf then leads to onDestroy, which unregisters receivers
	 * and sensors and releases the wake lock.
	 */
	public void shutdown() {
		if (googleApiClient.isConnected()) {
			googleApiClient.disconnect();
		}
		stopSelf();
	}
	
	/**
	 * Επιστρέφει την αποθηκευμένη χρονική στιγμή «donotreport»
	 */
	
	public long getDoNotReportTime() {
		// Wall-clock ms stored under donotreport in the shared app preferences, 0 if never set; a
		// window within 7 s after it is treated as a test and not reported.
		SharedPreferences prefs = getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
		return prefs.getLong("donotreport", 0);
	}
	
	/**
	 * Posts one report to the server and blocks while doing so, so it runs on RetryTask's
	 * background thread. eventType '0' is the watchdog and '1' a vibration. Success logs the
	 * report, stores the wave file for a vibration and clears the pending state; failure marks the
	 * report pending with its type.
	 */
	public void reportEvent(String eventType) {
		SharedPreferences prefs = getSharedPreferences(MainActivity.class.getSimpleName(),
    			Context.MODE_PRIVATE);
		long monitoringTime;
	    SharedPreferences.Editor editor = prefs.edit();
	    
		// Adds the minutes since monitoring began to the stored total and restarts the clock, so
		// no minute is counted twice; e.g. 12 stored plus 30 new sends mon=42.
		if (calibrated) {
			monitoringTime = Math.round((System.nanoTime()-monitoringStartNanos)/6E10);
			long totalMonitoringTime = prefs.getLong("eqn_monitoring", 0);
			totalMonitoringTime += monitoringTime;
			monitoringTime = totalMonitoringTime;
			editor.putLong("eqn_monitoring",totalMonitoringTime);
			editor.apply();
			monitoringStartNanos = System.nanoTime();
		} else {
			monitoringTime = prefs.getLong("eqn_monitoring", 0);
		}

		// '0' when no 64-bit id is stored; the token step after a 'reg' reply is skipped for that
		// value.
		String android_id_64 = prefs.getString("android_id_64", "0");
		
		float last_lat = prefs.getFloat("last_lat_notified", 0);
		float last_lon = prefs.getFloat("last_lon_notified", 0);

		float latitude;
		float longitude;
		String accuracy_string;
		try {
			// Without a fix the position is sent as 0,0 with accuracy 9999.
			if (location != null) {
				latitude = (float) location.getLatitude();
				longitude = (float) location.getLongitude();
				accuracy_string = String.valueOf(location.getAccuracy());
			} else {
				latitude = 0;
				longitude = 0;
				accuracy_string = "9999";
			}
		} catch (NullPointerException e) {
			latitude = 0;
			longitude = 0;
			accuracy_string = "9999";
		}
		
		// Distance from the last accepted report's position. With none stored that position is
		// 0,0, so a first report from most places gets upd=1.
		double distance = distanceKm(latitude, longitude, last_lat, last_lon);
		String latitudeValue = Float.toString(latitude);
		String longitudeValue = Float.toString(longitude);
		
		long nano_time = System.nanoTime();
		
		String urlParameters = "";
		Map<String, String> post_map = new HashMap<String, String>();
		
		post_map.put("e_t", eventType);
		post_map.put("u_id", android_id_64);
		post_map.put("lat", latitudeValue);
		post_map.put("lon", longitudeValue);
		post_map.put("acc", accuracy_string);
		// Seconds from detection to sending, e.g. 2.5e9 ns gives 2.5. A delayed resend reuses
		// detectionTime, so the figure grows with the delay.
		post_map.put("d_not", Float.toString((nano_time-detectionTime)/1000000000f));
		post_map.put("a_max", Float.toString(peakAcceleration));
		// Calibration state and spread go with every report, so an uncalibrated phone sends the
		// sentinels 9999 and -9999.
		post_map.put("cal", boolToString(calibrated));
		post_map.put("cal_max", Float.toString(maxDeviation));
		post_map.put("cal_min", Float.toString(minDeviation));
		post_map.put("ch", boolToString(powerConnected));
		post_map.put("s_on", boolToString(screenOn));
		// η θέση άλλαξε πάνω από 8 km από την τελευταία αναφορά
		if (distance > 8) {
			post_map.put("upd", boolToString(true));
		} else {
			post_map.put("upd", boolToString(false));
		}
		// mon is the running total in minutes, not just the part since the last report.
		post_map.put("mon", Long.toString(monitoringTime));
		
		String calibrated_text = calibrated ? "calibdated" : "not calibrated";
		
		urlParameters = FormEncoder.encode(post_map);
		
		HttpURLConnection urlConnection = null;
		URL url;
		InputStream in;

		String response;
		try {
			url = new URL(getString(R.string.server_name)
					+ "distquake_upload4.php");
			urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
			urlConnection.setDoOutput(true);
			urlConnection.setConnectTimeout(1000 * 10);
			urlConnection.setReadTimeout(1000 * 10);
			urlConnection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded;charset=utf-8");
			urlConnection.setRequestMethod("POST");
			urlConnection.setFixedLengthStreamingMode(urlParameters
					.getBytes().length);
			PrintWriter out = new PrintWriter(
					urlConnection.getOutputStream());
			out.print(urlParameters);
			out.close();
			in = new BufferedInputStream(urlConnection.getInputStream());
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					in, "UTF-8"));
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line).append("\n");
			}
			in.close();
			response = sb.toString();
		} catch (final IOException e) {
			response = "nok";
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		// 'reg' is a success too, but it also asks for the Firebase token to be uploaded.
		if (response.equals("ok\n") || response.equals("reg\n")) { // EVERYTHING OK
			String timestampText;
			if (eventType.equalsIgnoreCase("0")) {
				timestampText = "0" + "\f" + getTimestamp()
						+ getResources().getString(R.string.update_watchdog_notified);
			} else {
				timestampText = "1" + "\f" + getTimestamp()
						+ getResources().getString(R.string.update_vibration_notified) + " - " + calibrated_text;
				SimpleDateFormat sdf = new SimpleDateFormat(
						"ddMMyyHHmmss", Locale.getDefault());
				Date signal_start_date = new Date(eventStartTime);
				Date signal_end_date = new Date(eventEndTime);
				// The wave file is named wave plus the window start as ddMMyyHHmmss, and the log
				// line adds the start and end to the millisecond.
				String fileName = "wave" + sdf.format(signal_start_date) + ".txt";
				sdf = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());
				String startText = sdf.format(signal_start_date);
				String endText = sdf.format(signal_end_date);
				timestampText += "\f" + startText + "\f"+ endText + "\f" + fileName;
				// waveData is the last window that crossed the threshold; it is null only before
				// the first one.
				if (waveData != null) {
					writeFloatsToFile(waveData,fileName);
				}
				editor.putLong("last_vibration", System.currentTimeMillis());
				editor.apply();
			}
		
			writeLog(timestampText);
			
			// A vibration report, accepted or not, recalibrates with rc 1, which never chains a
			// watchdog report.
			if (eventType.equalsIgnoreCase("1")) {
				resetState(1);
			}
			
			// Success clears the pending state and the failure count, so RetryTask schedules
			// nothing afterwards.
			alertPending = false;
			notifyFailed = false;
			failureCount = 0;
			
			editor.putFloat("last_lat_notified",latitude);
	        editor.putFloat("last_lon_notified",longitude);
	        
	        // The monitoring total was sent as mon, so it is cleared only after the server
	        // accepted it; after a failed report it keeps accumulating.
	        editor.putLong("eqn_monitoring", 0);
			editor.apply();

			// The token is only fetched when a 64-bit id exists. A null or empty token sets
			// FCM_refresh so it can be fetched later; a valid one is stored and, if online,
			// uploaded.
			if (response.equals("reg\n")) {
				if (!android_id_64.equals("0")) {
					String token = FirebaseInstanceId.getInstance().getToken();
					boolean getToken = true;
					if (token == null) {
						editor.putBoolean("FCM_refresh",true);
						getToken = false;
					} else {
						if (token.equalsIgnoreCase("")) {
							editor.putBoolean("FCM_refresh",true);
							getToken = false;
						} else {
							editor.putBoolean("FCM_refresh",false);
							editor.putString("FCM_token",token);
						}
					}
					editor.apply();
					if (getToken) {
						if (isNetworkAvailable()) {
							TokenUploadTask tokenUploader = new TokenUploadTask(token);
							tokenUploader.execute(getApplicationContext());
						}
					}
				}
			}
		} else {
			// Failure lines always carry code 0, so writeLog's cleanup never looks for a wave file
			// in them.
			String timestampText = "0" + "\f" + getTimestamp();
			if (eventType.equalsIgnoreCase("0")) {
				timestampText += getResources().getString(
						R.string.update_watchdog_problem);
			} else {
				timestampText += getResources().getString(
						R.string.update_vibration_problem);
			}
			
			writeLog(timestampText);
			
			if (eventType.equalsIgnoreCase("1")) {
				resetState(1);
			}

			// A failed report stays pending with its type. RetryTask retries once after a first
			// failure, and ConnectivityReceiver resends on the next connectivity change.
			notifyFailed = true;
			failureCount++;
			alertType = eventType;
			alertPending = true;			
		}

	}
	
	@Override
	public void onLocationChanged(Location newLocation) {
		// Every fix updates location, which reports and alerts read, and current_latitude and
		// current_longitude in the shared preferences; a null fix stores 0 and 0.
		location = newLocation;
		SharedPreferences prefs = getSharedPreferences(MainActivity.class.getSimpleName(),
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		if (location != null) {
			DecimalFormat df = new DecimalFormat("##0.0");
			latitudeText = df.format(location.getLatitude());
			longitudeText = df.format(location.getLongitude());
			if (mainOn) {
				broadcastState();
			}
			editor.putFloat("current_latitude", (float) location.getLatitude());
			editor.putFloat("current_longitude", (float) location.getLongitude());
		} else {
			editor.putFloat("current_latitude", 0);
			editor.putFloat("current_longitude", 0);
		}
		editor.apply();
	}

	/**
	 * Looks up the locality and country of the current fix on a background thread. An I/O or
	 * argument failure, or no match, leaves address empty, and onPostExecute then broadcasts it
	 * through broadcastGeo.
	 */
	private class PlaceNameTask extends AsyncTask<Context, Void, String> {
		Context context;
		
		private PlaceNameTask(final Context context) {
			this.context = context;
		}

		@Override
		protected String doInBackground(Context... arg0) {
			Geocoder geocoder = new Geocoder(context, Locale.getDefault());
			List<Address> addresses = null;
			try {
				if (location != null) {
					addresses = geocoder.getFromLocation(
							location.getLatitude(), location.getLongitude(), 1);
				}
			} catch (IOException e1) {
				address = "";
				return "COMPLETE!";
			} catch (IllegalArgumentException e2) {
				address = "";
				return "COMPLETE!";
			}
			// A null location also ends here, since no lookup ran and addresses stays null.
			if ((addresses == null) || (addresses.size() <= 0)) {
				address = "";
				return "COMPLETE!";
			}
			if (!addresses.isEmpty()) {
				if (addresses.get(0).getLocality() != null) {
					address = addresses.get(0).getLocality() + " - "
							+ addresses.get(0).getCountryName();
				} else {
					address = addresses.get(0).getCountryName();
				}
			} else {
				address = "";
			}
			return "COMPLETE!";
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the main thread after the lookup, with address already set.
			broadcastGeo();
		}

	}

	/**
	 * Runs reportEvent off the main thread. alertInProgress, set by sendAlert, stays true until
	 * onPostExecute, so no second report starts meanwhile.
	 */
	protected class RetryTask extends AsyncTask<Context, Void, String> {
		private String pendingType;
		
		private RetryTask(String type) {
			pendingType = type;
		}

		@Override
		protected String doInBackground(Context... arg0) {
			reportEvent(pendingType);
			return "COMPLETE!";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Cleared on the main thread after reportEvent has set notifyFailed and failureCount,
			// which the check below reads.
			alertInProgress = false;
			// μετά την πρώτη αποτυχία γίνεται νέα προσπάθεια σε 5 λεπτά
			if (notifyFailed && failureCount == 1) {
				// The Handler is created in onPostExecute on the main thread, so the delayed
				// resend runs there too. It checks alertInProgress again at run time, because
				// another report may have started during the wait.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (!alertInProgress) {
							sendAlert(pendingType);
						}
					}
				}, 300000);
			}
		}
	}
	
	/**
	 * Offline, the report is only marked pending; ConnectivityReceiver sends it once connectivity
	 * returns and a position is known.
	 */
	public void sendAlert(String type) {
		if (isNetworkAvailable()){
			alertInProgress = true;
			RetryTask loadHelper = new RetryTask(type);
			loadHelper.execute(this);
		} else {
			alertPending = true;
			alertType = type;
		}
	}

	/**
	 * Collects place text, latitude, longitude and accuracy for a family alert, then chooses the
	 * channel. 'mail' gives up without a saved account name, 'sms' needs none, and 'all' without
	 * an account becomes SMS only through a null credential.
	 */
	private class AddressLookupTask extends AsyncTask<Context, Void, String> {

		String address;
		String type = "";
		String mode = "";
		String latitude = "";
		String longitude = "";
		String accuracy = "";
		Context context;

		private AddressLookupTask(final Context context, final String type,
				final String mode) {
			this.context = context;
			this.type = type;
			this.mode = mode;
		}

		@Override
		protected String doInBackground(Context... arg0) {
			Geocoder geocoder;
			List<Address> addresses = null;
			// Without a geocoder the place text is the no-address warning plus ', ', the same
			// trailing separator a real address ends with.
			if (!Geocoder.isPresent()) {
				address = getString(R.string.warning_noaddress) + ", ";
				if (location != null) {
					// Up to five decimals, e.g. 37.9838123 becomes 37.98381. Accuracy keeps one
					// decimal, and exactly 0.0 is shown as not available.
					DecimalFormat df = new DecimalFormat("0.#####");
					latitude = df.format(location.getLatitude());
					longitude = df.format(location.getLongitude());
					df = new DecimalFormat("0.0");
					accuracy = df.format(location.getAccuracy());
					if (accuracy.equalsIgnoreCase("0.0")) {
						accuracy = getString(R.string.warning_notavailable);
					}
				} else {
					latitude = getString(R.string.warning_notavailable);
					longitude = getString(R.string.warning_notavailable);
					accuracy = getString(R.string.warning_notavailable);
				}
				return "COMPLETE!";
			} else {
				geocoder = new Geocoder(context, Locale.getDefault());
			}
			try {
				if (location != null) {
					// Offline, no lookup runs; the coordinates are still filled, and the null
					// addresses later give the no-address text.
					if (isNetworkAvailable()) {
						addresses = geocoder.getFromLocation(
								location.getLatitude(), location.getLongitude(),
								1);
					}
					DecimalFormat df = new DecimalFormat("0.#####");
					latitude = df.format(location.getLatitude());
					longitude = df.format(location.getLongitude());
					df = new DecimalFormat("0.0");
					accuracy = df.format(location.getAccuracy());
					if (accuracy.equalsIgnoreCase("0.0")) {
						accuracy = getString(R.string.warning_notavailable);
					}
				} else {
					address = getString(R.string.warning_noaddress) + ", ";
					latitude = getString(R.string.warning_notavailable);
					longitude = getString(R.string.warning_notavailable);
					accuracy = getString(R.string.warning_notavailable);
				}

			} catch (IOException e) {
				address = getString(R.string.warning_noaddress) + ", ";
				return "COMPLETE!";
			} catch (IllegalArgumentException e) {
				address = getString(R.string.warning_noaddress) + ", ";
				return "COMPLETE!";
			}
			if ((addresses == null) || (addresses.size() <= 0)) {
				address = getString(R.string.warning_noaddress) + ", ";
				return "COMPLETE!";
			}
			if (!addresses.isEmpty()) {
				address = "";
				// Every address line of the first match is appended with ', ' after it; the 'ok'
				// text later cuts the final separator.
				for (int i = 0; i <= addresses.get(0).getMaxAddressLineIndex(); i++) {
					address += addresses.get(0).getAddressLine(i) + ", ";
				}

			} else {
				address = getString(R.string.warning_noaddress) + ", ";
			}
			return "COMPLETE!";
		}

		@Override
		protected void onPostExecute(String result) {
			// The credential is rebuilt for each mail. The account name comes from the accountName
			// setting, and without one no mail task starts at all.
			if (mode.equalsIgnoreCase("mail")) {
				accountCredential = GoogleAccountCredential.usingOAuth2(
						getApplicationContext(),
						Arrays.asList(GMAIL_SCOPES)).setBackOff(
						new ExponentialBackOff());
				if (accountCredential != null) {
					SharedPreferences settings = PreferenceManager
							.getDefaultSharedPreferences(getBaseContext());
					String accountName = settings.getString("accountName",
									null);
					if (accountName != null) {
						accountCredential
								.setSelectedAccountName(accountName);
					} else {
						return;
					}
				} else {
					return;
				}
				AlertSendTask loadHelper = new AlertSendTask(accountCredential,
						type, mode, address, latitude, longitude, accuracy);
				loadHelper.execute();
			}
			if (mode.equalsIgnoreCase("sms")) {
				AlertSendTask loadHelper = new AlertSendTask(null, type, mode,
						address, latitude, longitude, accuracy);
				loadHelper.execute();
			}
			// For 'all', a missing account name nulls the credential, which AlertSendTask turns
			// into an SMS-only send.
			if (mode.equalsIgnoreCase("all")) {
				accountCredential = GoogleAccountCredential.usingOAuth2(
						getApplicationContext(),
						Arrays.asList(GMAIL_SCOPES)).setBackOff(
						new ExponentialBackOff());
				SharedPreferences settings = PreferenceManager
						.getDefaultSharedPreferences(getBaseContext());
				String accountName = settings.getString("accountName",
						null);
				if (accountCredential != null) {
					if (accountName != null) {
						accountCredential
								.setSelectedAccountName(accountName);
					} else {
						accountCredential = null;
					}
				}
				AlertSendTask loadHelper = new AlertSendTask(accountCredential,
						type, mode, address, latitude, longitude, accuracy);
				loadHelper.execute();
			}
		}
	}

	/**
	 * Composes the text for the alert type (test, ok, help or automatic) and sends it by Gmail,
	 * SMS or both; with any other type the body stays empty. For ok, help and automatic, the text
	 * and the send time are also kept under email_sent_message and email_sent_time.
	 */
	private class AlertSendTask extends AsyncTask<Void, Integer, String> {
		private Gmail gmailService = null;
		private Exception exception = null;
		private boolean failed = false;
		private String errorMessage = "";
		private String type = "";
		private String channel = "";
		private String place = "";
		private String latitude = "";
		private String longitude = "";
		private String accuracy = "";

		private AlertSendTask(GoogleAccountCredential accountCredential,
				String alert_type, String mode, String alert_place,
				String alert_lat, String alert_lon, String alert_acc) {

			type = alert_type;
			channel = mode;
			place = alert_place;
			latitude = alert_lat;
			longitude = alert_lon;
			accuracy = alert_acc;

			// χωρίς λογαριασμό Google στέλνονται μόνο SMS
			if (channel.equalsIgnoreCase("all")) {
				if (accountCredential == null) {
					channel = "sms";
				}
			}
			// The Gmail client is built only for mail channels, so gmailService stays null for
			// SMS.
			if (channel.equalsIgnoreCase("all")
					|| channel.equalsIgnoreCase("mail")) {
				HttpTransport transport = AndroidHttp.newCompatibleTransport();
				JacksonFactory jsonFactory = JacksonFactory
						.getDefaultInstance();
				gmailService = new com.google.api.services.gmail.Gmail.Builder(
						transport, jsonFactory, accountCredential)
						.setApplicationName(getString(R.string.app_name))
						.build();
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());
			String accountName = "";
			String[] tos = null;
			String body = "";
			String subject = "";
			// Read from the shared accountCredential field, set by the AddressLookupTask that
			// started this task.
			if (channel.equalsIgnoreCase("all")
					|| channel.equalsIgnoreCase("mail")) {
				accountName = accountCredential
						.getSelectedAccountName();

			}

			// A test mail goes only to the signed-in account itself; like the other types, its
			// body includes accuracy only when it is known.
			if (type.equalsIgnoreCase("test")) {
				if (channel.equalsIgnoreCase("all")
						|| channel.equalsIgnoreCase("mail")) {
					tos = new String[1];
					tos[0] = accountCredential
							.getSelectedAccountName();
					subject = getString(R.string.warning_automatic);
				}
				if (!accuracy.equalsIgnoreCase(getString(R.string.warning_notavailable))){
					body = getString(R.string.warning_test)
							+ "\r\n \r\n"
							+ getString(R.string.warning_detected)
							+ " "
							+ getString(R.string.warning_located)
							+ " "
							+ place
							+ getString(R.string.warning_latitude)
							+ " "
							+ latitude
							+ " "
							+ getString(R.string.warning_longitude)
							+ " "
							+ longitude
							+ " "
							+ getString(R.string.warning_accuracy)
							+ " "
							+ accuracy
							+ " "
							+ getString(R.string.warning_meters)
							+ ". "
							+ getString(R.string.warning_soon);
				} else {
					body = getString(R.string.warning_test)
							+ "\r\n \r\n"
							+ getString(R.string.warning_detected)
							+ " "
							+ getString(R.string.warning_located)
							+ " "
							+ place
							+ getString(R.string.warning_latitude)
							+ " "
							+ latitude
							+ " "
							+ getString(R.string.warning_longitude)
							+ " "
							+ longitude
							+ ". "
							+ getString(R.string.warning_soon);
				}
			}

			if (type.equalsIgnoreCase("ok")) {
				if (channel.equalsIgnoreCase("all")
						|| channel.equalsIgnoreCase("mail")) {
					// The four family addresses; unset ones are empty strings that
					// createMimeMessage drops.
					tos = new String[4];
					tos[0] = settings.getString(
							"eqn_mail_address1", "");
					tos[1] = settings.getString(
							"eqn_mail_address2", "");
					tos[2] = settings.getString(
							"eqn_mail_address3", "");
					tos[3] = settings.getString(
							"eqn_mail_address4", "");
					subject = getString(R.string.warning_ok);
				}
				// Example: with place 'Athens, ' the text ends in '... Athens, ', and cutting two
				// characters and adding '.' gives '... Athens.'.
				body = getString(R.string.warning_quake)
				+" "+getString(R.string.warning_ok)
				+", " + getString(R.string.warning_located)+" "+place;

				// αφαιρείται το τελικό ", " της διεύθυνσης
				body = body.substring(0, body.length()-2);
				body += ".";
				
				// Stored in the default preferences together with the send time as dd-MM-yyyy
				// HH:mm:ss.
				SharedPreferences.Editor settingsEdit = settings.edit();
				settingsEdit.putString("email_sent_message", body);
				Calendar cal = Calendar.getInstance();
				SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
				settingsEdit.putString("email_sent_time", sdf.format(cal.getTime()));
				settingsEdit.apply();

			}

			if (type.equalsIgnoreCase("help")) {
				if (channel.equalsIgnoreCase("all")
						|| channel.equalsIgnoreCase("mail")) {
					tos = new String[4];
					tos[0] = settings.getString(
							"eqn_mail_address1", "");
					tos[1] = settings.getString(
							"eqn_mail_address2", "");
					tos[2] = settings.getString(
							"eqn_mail_address3", "");
					tos[3] = settings.getString(
							"eqn_mail_address4", "");
					subject = getString(R.string.warning_help);
				}

				if (!accuracy.equalsIgnoreCase(getString(R.string.warning_notavailable))){
				
				body = getString(R.string.warning_quake)
						+ " "
						+ getString(R.string.warning_help)
						+ ", " + getString(R.string.warning_located) + " " 
						+ place
						+ getString(R.string.warning_latitude)+
						" "+latitude+" "+
						getString(R.string.warning_longitude)+" "+
						longitude+" "+
						getString(R.string.warning_accuracy)+
						" "+
						accuracy+" "+
						getString(R.string.warning_meters)+".";
				} else {
				body = getString(R.string.warning_quake)
						+ " "
						+ getString(R.string.warning_help)
						+ ", " + getString(R.string.warning_located) + " " 
						+ place
						+ getString(R.string.warning_latitude)+
						" "+latitude+" "+
						getString(R.string.warning_longitude)+" "+
						longitude+".";
				}
				
				body = body.substring(0, body.length()-1);
				body += ".";
				
				SharedPreferences.Editor settingsEdit = settings.edit();
				settingsEdit.putString("email_sent_message", body);
				Calendar cal = Calendar.getInstance();
				SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss",Locale.getDefault());
				settingsEdit.putString("email_sent_time", sdf.format(cal.getTime()));
				settingsEdit.apply();
			}

			if (type.equalsIgnoreCase("automatic")) {
				if (channel.equalsIgnoreCase("all")
						|| channel.equalsIgnoreCase("mail")) {
					tos = new String[4];
					tos[0] = settings.getString(
							"eqn_mail_address1", "");
					tos[1] = settings.getString(
							"eqn_mail_address2", "");
					tos[2] = settings.getString(
							"eqn_mail_address3", "");
					tos[3] = settings.getString(
							"eqn_mail_address4", "");
					subject = getString(R.string.warning_automatic);
				}
				
				if (!accuracy.equalsIgnoreCase(getString(R.string.warning_notavailable))){
					
					body = getString(R.string.warning_detected)+ " "
							+ getString(R.string.warning_located)+ 
							" "+place+ 
							getString(R.string.warning_latitude)+" "+
							latitude+" "+
							getString(R.string.warning_longitude)+" "+
							longitude+" "+
							getString(R.string.warning_accuracy)+" "+
							accuracy+" "+
							getString(R.string.warning_meters)+
							". " + 
							getString(R.string.warning_soon);
					
				} else {
				
					body = getString(R.string.warning_detected)+ " "
							+ getString(R.string.warning_located)+
							" "+place+
							getString(R.string.warning_latitude)+" "+
							latitude+" "+
							getString(R.string.warning_longitude)+" "+
							longitude+
							". " + 
							getString(R.string.warning_soon);
				}
				
				SharedPreferences.Editor settingsEdit = settings.edit();
				// Only the stored copy gets the warning_remember text; the mail and SMS carry body
				// alone.
				settingsEdit.putString("email_sent_message", body + "\r\n \r\n" + getString(R.string.warning_remember));
				Calendar cal = Calendar.getInstance();
				SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss",Locale.getDefault());
				settingsEdit.putString("email_sent_time", sdf.format(cal.getTime()));
				settingsEdit.apply();
			}

			if (channel.equalsIgnoreCase("all")
					|| channel.equalsIgnoreCase("mail")) {
				try {
					// A null account name counts as a failed mail without trying; for 'all' the
					// SMS below is still attempted.
					if (accountName != null) {
						MimeMessage message = createMimeMessage(accountName,
								tos, subject, body);
						sendMessage(gmailService, "me", message);
						failed = false;
					} else {
						failed = true;
					}
				} catch (IOException e) {
					exception = e;
					// Missing consent: the API's consent screen is started as a new task from the
					// service, and cancel makes AsyncTask skip onPostExecute, so no error toast
					// follows.
					if (exception instanceof UserRecoverableAuthIOException) {
						Intent intent = ((UserRecoverableAuthIOException) exception)
								.getIntent();
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						getApplication().startActivity(intent);
						cancel(true);
					}
					failed = true;
				} catch (MessagingException e) {
					Log.d("EQN",e.getMessage());
					failed = true;
				}

			}
			if (channel.equalsIgnoreCase("all")
					|| channel.equalsIgnoreCase("sms")) {
				// divideMessage splits a long text into parts that are sent as one multipart
				// message. Each of the four numbers is used only when it is set and matches the
				// phone pattern. No sent or delivery result is requested, so SMS never affects
				// failed.
				SmsManager sMgr = SmsManager.getDefault();
				if (sMgr != null) {

					ArrayList<String> parts = sMgr.divideMessage(body);
					String sms1 = settings.getString(
							"eqn_sms_address1", "");
					if (!sms1.equals("")) {
						if (Patterns.PHONE.matcher(sms1).matches()) {
							sMgr.sendMultipartTextMessage(sms1, null,
									parts, null, null);
						}
					} 
					String sms2 = settings.getString(
							"eqn_sms_address2", "");
					if (!sms2.equals("")) {
						if (Patterns.PHONE.matcher(sms2).matches()) {
							sMgr.sendMultipartTextMessage(sms2, null, 
									parts, null, null);
						}
					}
					String sms3 = settings.getString(
							"eqn_sms_address3", "");
					if (!sms3.equals("")) {
						if (Patterns.PHONE.matcher(sms3).matches()) {
							sMgr.sendMultipartTextMessage(sms3, null, 
									parts, null, null);
						}
					}
					String sms4 = settings.getString(
							"eqn_sms_address4", "");
					if (!sms4.equals("")) {
						if (Patterns.PHONE.matcher(sms4).matches()) {
							sMgr.sendMultipartTextMessage(sms4, null, 
									parts, null, null);
						}
					}
				}

			}
			return "DONE";
		}

		/**
		 * Only test, ok and help show a toast, test only for mail channels; automatic alerts stay
		 * silent.
		 */
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (type.equalsIgnoreCase("test")) {
				if (!failed) {
					if (channel.equalsIgnoreCase("mail")
							|| channel.equalsIgnoreCase("all")) {
						Toast toast = Toast.makeText(getApplicationContext(),
								getString(R.string.warning_senttest),
								Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
				} else {
					if (channel.equalsIgnoreCase("mail")
							|| channel.equalsIgnoreCase("all")) {
						Toast toast = Toast.makeText(getApplicationContext(),
								getString(R.string.warning_testproblem) + " "
										+ errorMessage, Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
				}
			}
			// failed reflects only the mail, so an SMS-only send of ok or help shows the success
			// toast.
			if (type.equalsIgnoreCase("ok") || type.equalsIgnoreCase("help")) {
				if (!failed) {
					Toast toast = Toast.makeText(getApplicationContext(),
							getString(R.string.warning_check), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				} else {
					Toast toast = Toast.makeText(getApplicationContext(),
							getString(R.string.warning_error)+" "+errorMessage, Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		

	}
	
	/**
	 * '0' is the least sensitive: the alarm needs 1.8 × 2 = 3.6 times the calibration deviation.
	 * '1' needs 2.7 times, and '2' needs 1.8 times, the report threshold itself. Any other value
	 * leaves the previous factor.
	 */
	public void loadSensitivity() {
		
	    SharedPreferences oPref = PreferenceManager.getDefaultSharedPreferences(this);
	    
	    String sensitivity = oPref.getString("eqn_alarm_sensitivity", "1");
    	
    	if (sensitivity.equalsIgnoreCase("0")){
    		alertSensitivity = 2f;
    	}
    	if (sensitivity.equalsIgnoreCase("1")){
    		alertSensitivity = 1.5f;
    	}
    	if (sensitivity.equalsIgnoreCase("2")){
    		alertSensitivity = 1f;
    	}
	}

	// Restarts the service one second after its task has been removed
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		// Request code 1 with FLAG_ONE_SHOT keeps this PendingIntent apart from the TimeAlarm one.
		// ELAPSED_REALTIME does not wake the device, so a sleeping phone restarts the service on
		// its next wake.
		Intent restartService = new Intent(getApplicationContext(),
				this.getClass());
		PendingIntent restartServicePI = PendingIntent.getService(
				getApplicationContext(), 1, restartService,
				PendingIntent.FLAG_ONE_SHOT);

		AlarmManager alarmService = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarmService.set(AlarmManager.ELAPSED_REALTIME,SystemClock.elapsedRealtime() + 1000, restartServicePI);

		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Ξεκινά την παρακολούθηση: καταχωρεί τους receivers, τους αισθητήρες
	 * και τη σύνδεση με τις υπηρεσίες τοποθεσίας
	 */
	
	@SuppressWarnings("deprecation")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on every start, including the sticky restart after the system kills the service. It
		// therefore rebuilds everything: flags, receivers, location client, wake lock, the
		// TimeAlarm schedule and calibration.
		super.onStartCommand(intent, flags, startId);
		String timestampText = "0" + "\f" + getTimestamp()
				+ getString(R.string.update_service_start);
		writeLog(timestampText);

		// No main screen is assumed to be listening, and no report or sensor registration carries
		// over from an earlier run.
		mainOn = false;
		alertInProgress = false;
		sensorsRegistered = false;
		
		// The raw dumps are opened in append mode, so they grow across starts.
		if (recordData) {
			try {
				accelerationLog = new DataOutputStream(
						openFileOutput("test1.txt", MODE_APPEND));
			} catch (FileNotFoundException e1) {
				Log.d("EQN",e1.getMessage());
			}
			try {
				timeLog = new DataOutputStream(
						openFileOutput("test2.txt", MODE_APPEND));
			} catch (FileNotFoundException e) {
				Log.d("EQN",e.getMessage());
			}
		}
		
		boolean showIcon = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getBoolean("eqn_icon_working",false);
		
		// From Android O the notification is always posted, because a service started by
		// startForegroundService has to call startForeground; below O the eqn_icon_working setting
		// decides. The process id doubles as the notification id.
		if ((showIcon)||(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {
			
			Intent notificationIntent = new Intent(this, MainActivity.class);
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
					notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // If 'NotificationChannels' is applicable

			    Notification notification = new NotificationCompat.Builder(this, getString(R.string.channel_permanent))
			            .setContentText(getString(R.string.options_show_icon_text))
			            .setSmallIcon(R.drawable.ic_bullseye_grey600_24dp)
			            .setCategory("permanent")
			            .setContentIntent(pendingIntent)
			            .build();

				startForeground(android.os.Process.myPid(), notification);
			    
			} else {

			    Notification notification = new NotificationCompat.Builder(this)
	            .setContentText(getString(R.string.options_show_icon_text))
	            .setSmallIcon(R.drawable.ic_bullseye_grey600_24dp)
	            .setCategory("permanent")
	            .setContentIntent(pendingIntent)
	            .build();
			    startForeground(android.os.Process.myPid(), notification);

			}
		} else {
			// Below O with the icon off, any foreground state from an earlier start is dropped
			// together with its notification.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) { 
				stopForeground(true);
			}
		}
		
		// A repeated start registers its receivers anew, so those of the earlier start go first.
		if (mainReceiver != null) {
			for (BroadcastReceiver receiver : new BroadcastReceiver[] {mainReceiver, latLonReceiver, calibrationReceiver,
					geoReceiver, mailReceiver, smsReceiver, mediumReceiver, sendInfoReceiver, stopReceiver,
					connectivityReceiver, alarmPlayReceiver, alarmStopReceiver, screenReceiver, powerReceiver}) {
				unregisterReceiver(receiver);
			}
		}
		// The receivers registered here are the same set the loop above unregisters and onDestroy
		// unregisters again, so the three lists must change together.
		mainReceiver = new MainOnReceiver();
		IntentFilter intentFilter3 = new IntentFilter();
		intentFilter3.addAction("com.solvono.distquakenoads.mainOn");
		intentFilter3.addAction("com.solvono.distquakenoads.reload_options");
		registerReceiver(mainReceiver, intentFilter3);
		latLonReceiver = new LatLonReceiver();
		IntentFilter intentFilter2 = new IntentFilter();
		intentFilter2.addAction("com.solvono.distquakenoads.latlonrequest");
		registerReceiver(latLonReceiver, intentFilter2);
		calibrationReceiver = new CalibrationReceiver();
		IntentFilter intentFilter1 = new IntentFilter();
		intentFilter1.addAction("com.solvono.distquakenoads.calibrationrequest");
		registerReceiver(calibrationReceiver, intentFilter1);
		geoReceiver = new GeoRequestReceiver();
		IntentFilter intentFilter2b = new IntentFilter();
		intentFilter2b.addAction("com.solvono.distquakenoads.georequest");
		registerReceiver(geoReceiver, intentFilter2b);
		mailReceiver = new MailRequestReceiver();
		IntentFilter intentFilter9c = new IntentFilter();
		intentFilter9c.addAction("com.solvono.distquakenoads.mail");
		registerReceiver(mailReceiver, intentFilter9c);
		smsReceiver = new SmsRequestReceiver();
		IntentFilter intentFilter12c = new IntentFilter();
		intentFilter12c.addAction("com.solvono.distquakenoads.sms");
		registerReceiver(smsReceiver, intentFilter12c);
		mediumReceiver = new MediumRequestReceiver();
		IntentFilter intentFilter10c = new IntentFilter();
		intentFilter10c.addAction("com.solvono.distquakenoads.all_medium");
		registerReceiver(mediumReceiver, intentFilter10c);
		sendInfoReceiver = new SendInfoReceiver();
		IntentFilter intentFilterA = new IntentFilter();
		intentFilterA.addAction("com.solvono.distquakenoads.sendinfo");
		registerReceiver(sendInfoReceiver, intentFilterA);
		stopReceiver = new StopReceiver();
		IntentFilter intentFilterB = new IntentFilter();
		intentFilterB.addAction("com.solvono.distquakenoads.stopService");
		registerReceiver(stopReceiver, intentFilterB);
		// Initial network state; ConnectivityReceiver keeps it current afterwards.
		networkConnected = isNetworkAvailable();
		IntentFilter netChangeFilter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);
		connectivityReceiver = new ConnectivityReceiver();
		registerReceiver(connectivityReceiver, netChangeFilter);
		alarmPlayReceiver = new AlarmPlayReceiver();
		IntentFilter intentFilterI = new IntentFilter();
		intentFilterI.addAction("com.solvono.distquakenoads.alarmplay");
		registerReceiver(alarmPlayReceiver, intentFilterI);
		alarmStopReceiver = new AlarmStopReceiver();
		IntentFilter intentFilterJ = new IntentFilter();
		intentFilterJ.addAction("com.solvono.distquakenoads.alarmstop");
		registerReceiver(alarmStopReceiver, intentFilterJ);
		IntentFilter intentFilter = new IntentFilter(
				Intent.ACTION_SCREEN_ON);
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		screenReceiver = new ScreenReceiver();
		registerReceiver(screenReceiver, intentFilter);
		IntentFilter intentFilter2a = new IntentFilter(
				Intent.ACTION_POWER_CONNECTED);
		intentFilter2a.addAction(Intent.ACTION_POWER_DISCONNECTED);
		powerReceiver = new PowerReceiver();
		registerReceiver(powerReceiver, intentFilter2a);
		// Sensor handles are looked up on every start; a device without a magnetometer gets null
		// and skips the movement check.
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

		accelerometer = sensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		magnetometer = sensorManager
				.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

		// Balanced-power fixes every 15 minutes, no faster than every 2 minutes, and only after a
		// move of at least 100 m.
		locationRequest = LocationRequest.create();
	    locationRequest.setInterval(15*60*1000);
	    locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
	    locationRequest.setFastestInterval(2*60*1000);
	    locationRequest.setSmallestDisplacement(100f);
		
	    // An earlier client is disconnected first, so a repeated start does not leave a second
	    // client delivering updates.
	    if (googleApiClient != null) {
	    	googleApiClient.disconnect();
	    }
	    googleApiClient = new GoogleApiClient.Builder(this)
		.addApi(LocationServices.API).addConnectionCallbacks(this)
		.addOnConnectionFailedListener(this).build();
		
		googleApiClient.connect();
		
		loadSensitivity();
		
		screenOn = isScreenOn();
		wasScreenOn = screenOn;
		powerConnected = isPowerConnected();
		wasPowerConnected = powerConnected;
		
		// partial wake lock, held while charging with the screen off
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		
		// The previous lock is released before it is replaced. The new one is not reference
		// counted and is released at once, so wakeLockHeld starts false and a single release
		// undoes any number of acquires.
		if (wakeLock != null) {
			wakeLock.release();
		}
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakeLock");
		wakeLock.setReferenceCounted(false);
		wakeLock.release();
		wakeLockHeld = false;

		// alarmManager must be set before scheduleAlarm, which uses it.
		alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		// Schedule an alarm for 30 minute interval
		scheduleAlarm(30*60*1000);
		
		// Both branches recalibrate with rc 1. Only charging with the screen off also starts the
		// sensors and takes the wake lock, the same rule the power and screen receivers apply.
		if (!powerConnected || screenOn) {
			resetState(1);
		} else {
			resetState(1);
			registerSensors();
			wakeLock.acquire();
			wakeLockHeld = true;
			if (logEnabled) {
				timestampText = "0" + "\f" + getTimestamp() + getResources().getString(R.string.update_wakeloak_acquired);
				writeLog(timestampText);
				timestampText = "0" + "\f" + getTimestamp() + ((wakeLock.isHeld()) ? "Wakelock is actually held" : "Wakelock is actually released");
				writeLog(timestampText);
			}
		}
		// The system restarts a sticky service with a null intent; this method never reads the
		// intent itself.
		return START_STICKY;
	}

	public String boolToString(boolean b) {
		return b ? "1" : "0";
	}
	
	/**
	 * mainOn switches the status broadcasts and answers at once when switched on; reload_options
	 * rereads the alarm sensitivity after a settings change.
	 */
	public class MainOnReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.solvono.distquakenoads.mainOn")) {
				mainOn = intent.getBooleanExtra("mainOn", false);
				if (mainOn) {
					broadcastState();
				}
			}
			if (intent.getAction().equals("com.solvono.distquakenoads.reload_options")) {
				loadSensitivity();
			}
		}
	}

	/**
	 * A calibration request resets with rc 1, so it never sends a watchdog report.
	 */
	public class CalibrationReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					"com.solvono.distquakenoads.calibrationrequest")) {
				resetState(1);
			}
		}
	}

	public class LatLonReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					"com.solvono.distquakenoads.latlonrequest")) {
				broadcastLatLon();
			}
		}
	}

	public class GeoRequestReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					"com.solvono.distquakenoads.georequest")) {
				// Without a geocoder, the empty address is broadcast at once instead of a lookup
				// being started.
				if (!Geocoder.isPresent()) {
					address = "";
					broadcastGeo();
				} else {
					PlaceNameTask loadHelper = new PlaceNameTask(context);
					loadHelper.execute();
				}
			}
		}
	}

	/**
	 * Keeps the rule that sensors and wake lock are on only while charging with the screen off.
	 * Turning on resets with rc 0 and registers; turning off resets with rc 1 and unregisters.
	 * Each part changes only when its flag says so, so a repeated broadcast changes nothing.
	 */
	public class PowerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
				powerConnected = true;
			} else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
				powerConnected = false;
			}
			

			// Compared with the previous state, so only an actual change is logged.
			if (wasPowerConnected != powerConnected) {
				if (logEnabled) {
					String timestampText = "0" + "\f" + getTimestamp() + ((powerConnected) ? getResources().getString(R.string.update_charge_on) : getResources().getString(R.string.update_charge_off));
					writeLog(timestampText);
				}
			}

			if (powerConnected && !screenOn) {
				if (!sensorsRegistered) {
					resetState(0);
					registerSensors();
				}
				
				if (!wakeLockHeld) {
					wakeLock.acquire();
					wakeLockHeld = true;
					if (logEnabled) {
						String timestampText = "0" + "\f" + getTimestamp() + getResources().getString(R.string.update_wakeloak_acquired);
						writeLog(timestampText);
						timestampText = "0" + "\f" + getTimestamp() + ((wakeLock.isHeld()) ? "Wakelock is actually held" : "Wakelock is actually released");
						writeLog(timestampText);
					}
				}
			} else {
				// Resetting before unregistering saves the monitored minutes while calibrated is
				// still true; unregisterSensors clears it.
				if (sensorsRegistered) {
					resetState(1);
					unregisterSensors();
				}
				if (wakeLockHeld) {
					wakeLock.release();
					wakeLockHeld = false;
					if (logEnabled) {
						String timestampText = "0" + "\f" + getTimestamp() + getResources().getString(R.string.update_wakeloak_released);
						writeLog(timestampText);
						timestampText = "0" + "\f" + getTimestamp() + ((wakeLock.isHeld()) ? "Wakelock is actually held" : "Wakelock is actually released");
						writeLog(timestampText);
					}
				}
			}
			if (mainOn) {
				broadcastState();
			}
			// Saved last, so the next broadcast compares against this one.
			wasPowerConnected = powerConnected;
		}
	}

	/**
	 * Screen off while charging starts monitoring with rc 0, and screen off on battery stops it.
	 * Screen on stops it in every case, with rc 1. The wake lock follows the same state, and the
	 * main screen is told when it is listening.
	 */
	public class ScreenReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				screenOn = false;
				if ((wasScreenOn) && (logEnabled)) {
					String timestampText = "0" + "\f" + getTimestamp() + getResources().getString(R.string.update_screen_off);
					writeLog(timestampText);
				}
				wasScreenOn = screenOn;
				
				if (powerConnected) {
					if (!wakeLockHeld) {
						wakeLock.acquire();
						wakeLockHeld = true;
						
						if (logEnabled) {
							String timestampText = "0" + "\f" + getTimestamp() + getResources().getString(R.string.update_wakeloak_acquired);
							writeLog(timestampText);
							timestampText = "0" + "\f" + getTimestamp() + ((wakeLock.isHeld()) ? "Wakelock is actually held" : "Wakelock is actually released");
							writeLog(timestampText);
						}
					}
					
					if  (!sensorsRegistered) {
						resetState(0);
						registerSensors();
					}
				} else {
					if (wakeLockHeld) {
						wakeLock.release();
						wakeLockHeld = false;
						if (logEnabled) {
							String timestampText = "0" + "\f" + getTimestamp() + getResources().getString(R.string.update_wakeloak_released);
							writeLog(timestampText);
							timestampText = "0" + "\f" + getTimestamp() + ((wakeLock.isHeld()) ? "Wakelock is actually held" : "Wakelock is actually released");
							writeLog(timestampText);
						}
					}
					
					if (sensorsRegistered) {
						unregisterSensors();
					}
				}
				
				if (mainOn) {
					broadcastState();
				}
			}

			if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				screenOn = true;
				if ((!wasScreenOn) && (logEnabled)) {
					String timestampText = "0" + "\f" + getTimestamp() + getResources().getString(R.string.update_screen_on);
					writeLog(timestampText);
				}
				wasScreenOn = screenOn;
				
				// As in PowerReceiver, resetting before unregistering keeps the monitored minutes.
				if (sensorsRegistered) {
					resetState(1);
					unregisterSensors();
				}
				
				if (wakeLockHeld) {
					wakeLock.release();
					wakeLockHeld = false;
					if (logEnabled) {
						String timestampText = "0" + "\f" + getTimestamp() + getResources().getString(R.string.update_wakeloak_released);
						writeLog(timestampText);
						timestampText = "0" + "\f" + getTimestamp() + ((wakeLock.isHeld()) ? "Wakelock is actually held" : "Wakelock is actually released");
						writeLog(timestampText);
					}
				}
				
				if (mainOn) {
					broadcastState();
				}
			}
		}
	}

	/**
	 * Stops only when the stopService extra is true; a false or missing extra is ignored.
	 */
	public class StopReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.solvono.distquakenoads.stopService")) {
				if (intent.getBooleanExtra("stopService", false)) {
					if (logEnabled) {
						String timestampText = "0" + "\f"
								+ getTimestamp()
								+ getResources().getString(
										R.string.update_stop_seismometer);
						writeLog(timestampText);
					}
					shutdown();
				}
			}
		}
	}

	/**
	 * Handles every connectivity change. A report left pending is resent when online, with a
	 * non-zero latitude and none running, and a mail parked as pending_mail is started.
	 * pending_mail is cleared when the lookup starts, not when the mail is sent.
	 */
	public class ConnectivityReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing EXTRA_NO_CONNECTIVITY counts as connected.
			networkConnected = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			String alert_type;
			double alert_latitude = 0;
			if (location != null){
				alert_latitude = location.getLatitude();
			}
			// αναφορά που είχε μείνει σε εκκρεμότητα λόγω έλλειψης σύνδεσης
			if ((networkConnected)&&(alertPending)&&(!alertInProgress)&&alert_latitude!=0){
				sendAlert(alertType);
			}
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor editor = prefs.edit();
			boolean send_email = prefs.getBoolean("pending_mail",false);
			alert_type = prefs.getString("pending_mail_type","");
			// a pending mail waits until the connection is back
			if (networkConnected && send_email){
				addressTask = new AddressLookupTask(context, alert_type, "mail");
				addressTask.execute();
				editor.putBoolean("pending_mail",false);
				editor.apply();
			}
		}
	}
	
	/**
	 * An 'all' request: online it sends by mail and SMS; offline it sends the SMS now, warns, and
	 * parks the mail as pending_mail for ConnectivityReceiver. Without a position only a warning
	 * is shown.
	 */
	public class MediumRequestReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.solvono.distquakenoads.all_medium")) {
				if (location == null) {
					Toast toast = Toast.makeText(getApplicationContext(),
							getString(R.string.warning_noposition),
							Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				} else {
					if (intent.hasExtra("type")) {
						String type = intent.getStringExtra("type");
						if (isNetworkAvailable()) {
							addressTask = new AddressLookupTask(context, type, "all");
							addressTask.execute();
						} else {
							addressTask = new AddressLookupTask(context, type, "sms");
							addressTask.execute();
							Toast toast = Toast.makeText(getApplicationContext(),
									getString(R.string.warning_nointernet),
									Toast.LENGTH_LONG);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
							SharedPreferences.Editor editor = prefs.edit();
							// The type is saved so ConnectivityReceiver can rebuild the same mail
							// later.
							editor.putBoolean("pending_mail",true);
							editor.putString("pending_mail_type",type);
							editor.apply();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Online, the mail starts at once; offline, it is only parked as pending_mail. Without a
	 * position it shows the same warning as the other requests.
	 */
	public class MailRequestReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.solvono.distquakenoads.mail")) {
				if (location == null) {
					Toast toast = Toast.makeText(getApplicationContext(),
							getString(R.string.warning_noposition),
							Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				} else {
					if (intent.hasExtra("mail_type")) {
						String type = intent.getStringExtra("mail_type");
						if (isNetworkAvailable()) {
							addressTask = new AddressLookupTask(context, type, "mail");
							addressTask.execute();
						} else {
							Toast toast = Toast.makeText(getApplicationContext(),
									getString(R.string.warning_nointernet),
									Toast.LENGTH_LONG);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
							SharedPreferences.Editor editor = prefs.edit();
							editor.putBoolean("pending_mail",true);
							editor.putString("pending_mail_type",type);
							editor.apply();
						}
					}
				}
			}
		}
	}

	/**
	 * SMS needs no network, so the lookup starts at once whenever a position exists.
	 */
	public class SmsRequestReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.solvono.distquakenoads.sms")) {
				if (location == null) {
					Toast toast = Toast.makeText(getApplicationContext(),
							getString(R.string.warning_noposition),
							Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				} else {
					if (intent.hasExtra("sms_type")) {
						String type = intent.getStringExtra("sms_type");
							addressTask = new AddressLookupTask(context, type, "sms");
							addressTask.execute();
					}
				}
			}
		}
	}

	/**
	 * A sendinfo broadcast with a true extra sends a watchdog report when a position is known and
	 * nothing is running. It then uploads the settings until the server has confirmed them.
	 */
	public class SendInfoReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.solvono.distquakenoads.sendinfo")) {
				if (intent.getBooleanExtra("sendinfo", false)) {
					double alert_latitude = 0;
					if (location != null){
						alert_latitude = location.getLatitude();
					}
					if ((!alertInProgress)&&alert_latitude!=0){
						detectionTime = System.nanoTime();
						sendAlert("0");
					}
					SharedPreferences prefs = getSharedPreferences(MainActivity.class.getSimpleName(),
			    			Context.MODE_PRIVATE);
					// Defaults to true, so settings are uploaded until the server's 'ok' clears
					// the flag.
					final boolean send_settings = prefs.getBoolean("eqn_upload_options",true);
					if (send_settings) {
						SettingsUploadTask loadHelper = new SettingsUploadTask();
						loadHelper.execute(getApplicationContext());
					}
				}
			}
		}
	}
	
	/**
	 * Shows the early-warning overlay for a detection reported elsewhere: distance and bearing to
	 * the source, a countdown to the wave's arrival, and a map with a growing circle for the wave
	 * front. The fields survive between broadcasts, so an extra left out of a later intent reuses
	 * the earlier value.
	 */
	public class AlarmPlayReceiver extends BroadcastReceiver {
		double metersPerPixel;
		String message = "";
		String waveText = "";
		double detectionDelay = 0;
		float waveSpeed = 1;
		double warningSeconds = 0;
		double distance = 0;
		double bearing = 0;
		double userLatitude = 0;
		double userLongitude = 0;
		double quakeLatitude = 0;
		double quakeLongitude = 0;
		String direction = "";
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.solvono.distquakenoads.alarmplay")) {
				final LayoutInflater inflater;
				
				// Rounded to whole seconds; the countdown appears only for 0 < t < 60.
				if (intent.hasExtra("warning_time")) {
					warningSeconds = Math.round(intent.getDoubleExtra("warning_time", 0));
				}

				if (intent.hasExtra("distance")) {
					distance = intent.getDoubleExtra("distance", -1);
				}

				if (intent.hasExtra("bearing")) {
					bearing = intent.getDoubleExtra("bearing", -1);
				}

				if (intent.hasExtra("direction")) {
					direction = intent.getStringExtra("direction");
				}
				
				if (intent.hasExtra("user_latitude")) {
					userLatitude = intent.getDoubleExtra("user_latitude", 0);
				}

				if (intent.hasExtra("user_longitude")) {
					userLongitude = intent.getDoubleExtra("user_longitude", 0);
				}

				if (intent.hasExtra("eqn_latitude")) {
					quakeLatitude = intent.getDoubleExtra("eqn_latitude", 0);
				}

				if (intent.hasExtra("eqn_longitude")) {
					quakeLongitude = intent.getDoubleExtra("eqn_longitude", 0);
				}

				if (intent.hasExtra("detection_delay")) {
					detectionDelay = intent.getDoubleExtra("detection_delay", 0);
				}

				if (intent.hasExtra("wave_speed")) {
					waveSpeed = intent.getFloatExtra("wave_speed", 0);
				}

				inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				final View layout = inflater.inflate(R.layout.alertdialog_layout, null);

				// Built on the application context, so it needs the overlay window type set below
				// and the draw-over-apps permission. The buttons get null listeners here and real
				// ones in onShow, which keeps the stop button from closing the dialog.
				alertDialog = new androidx.appcompat.app.AlertDialog.Builder(getApplicationContext(),R.style.MyAlertDialogStyle)
						.setTitle(R.string.app_name)
						   .setPositiveButton(R.string.main_stopalarm,null)
						   .setNegativeButton(R.string.main_exit,null)
						   .setView(layout)
						   .create();

				message = getString(R.string.main_detected);
				// A distance of -1 leaves the layout's own text. Otherwise the distance is rounded
				// for the plural form and the bearing is cut to whole degrees.
				if (distance != -1) {
					message += " "
							+ getResources().getQuantityString(R.plurals.timer_message2,(int)Math.round(distance),(int)Math.round(distance)) + ".";

					message += " "
							+ getString(R.string.alert_direction)
							+ " "
							+ Long.toString((long) bearing) +"° "+direction;

					TextView textView = (TextView) layout.findViewById(R.id.textView1);
					textView.setText(message);
				}
				
				// Colour by seconds left, in three bands: above 15, 6 to 15, and 5 or less.
				if (warningSeconds>0 && warningSeconds < 60) {
					waveText = getString(R.string.alert_wave)+" "+Double.toString(warningSeconds)+" "+ getString(R.string.alert_seconds); 
					TextView textView2 = (TextView) layout.findViewById(R.id.textView2);
					textView2.setVisibility(View.VISIBLE);
					textView2.setText(waveText);
					if (warningSeconds>15) {
						textView2.setTextColor(Color.rgb(0xff,0x8c,0x00));
					} else if (warningSeconds>5&&warningSeconds<=15) {
						textView2.setTextColor(Color.rgb(0xff,0x64,0x00));
					} else {
						textView2.setTextColor(Color.rgb(0xff,0x00,0x00));
					}
				}

				// Static map centred on the source at zoom 6, with a marker labelled S at the
				// source and a black marker at the user's position.
				String mapUrl = "http://maps.google.com/maps/api/staticmap?center="
						+ Double.toString(quakeLatitude)
						+ ","
						+ Double.toString(quakeLongitude)
						+ "&zoom=6&size=512x512&scale=2&sensor=false&markers=color:red%7Clabel:S%7C";
				mapUrl += Double.toString(quakeLatitude) + "," + Double.toString(quakeLongitude);
				mapUrl += "&markers=color:black%7C";
				mapUrl += Double.toString(userLatitude) + "," + Double.toString(userLongitude);
				// km ανά pixel του χάρτη σε zoom 6 και scale 2
				metersPerPixel = Math.cos(quakeLatitude * Math.PI / 180) * 2
						* Math.PI * 6378137 / (256 * Math.pow(2, 6)) / 1000 / 2;
				MapLoadTask loadHelper = new MapLoadTask((ImageView) layout.findViewById(R.id.static_map),(ImageView) layout.findViewById(R.id.static_map_temp));
				loadHelper.execute(mapUrl);

				// Listeners are attached once the dialog is shown, because getButton returns the
				// buttons only then.
				alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialog) {
						
						Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
						button.setOnClickListener(new View.OnClickListener() {	
							@Override
							public void onClick(View v) {
								// The stop button only silences PlayerService through stopalarm;
								// the dialog and the timers stay.
								Intent intent = new Intent();
								intent.setAction("com.solvono.distquakenoads.stopalarm");
								sendBroadcast(intent);
							}
						});
						// Exit silences the alarm, closes the dialog and cancels both timers, so
						// they stop redrawing it.
						Button button2 = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
						button2.setOnClickListener(new View.OnClickListener() {	
							@Override
							public void onClick(View v) {
								Intent intent = new Intent();
								intent.setAction("com.solvono.distquakenoads.stopalarm");
								sendBroadcast(intent);
								alertDialog.dismiss();
								if (mapTimer!=null){
									mapTimer.cancel();
								}
								if (waveTimer!=null) {
									waveTimer.cancel();
								}
							}
						});
					}
				});
				
				
		    	// TYPE_SYSTEM_ALERT before O, and from O on TYPE_APPLICATION_OVERLAY, the only
		    	// overlay type allowed to apps there.
		    	if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) { 
		    		alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		    	} else { 
		    		alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
		    	}

				// Shown before the timers start, since both look up their views through the
				// dialog.
				alertDialog.show();
				
				if (warningSeconds>0 && warningSeconds < 60) {
					// Counts down once a second from the warning time.
					waveTimer = new CountDownTimer((long)( 1000.0 * warningSeconds), 1000) {
		
						@Override
						public void onTick(long millisUntilFinished) {
							if (alertDialog!=null){
								// millisUntilFinished/1000 is long division, so the text shows
								// whole seconds such as 12.0.
								double waveSeconds = millisUntilFinished/1000;
								waveText = getString(R.string.alert_wave)+" "+Double.toString(waveSeconds)+" "+ getString(R.string.alert_seconds); 
								TextView textView2 = (TextView) alertDialog.findViewById(R.id.textView2);
								if (textView2!=null) {
									textView2.setVisibility(View.VISIBLE);
									textView2.setText(waveText);
									if (waveSeconds>15) {
										textView2.setTextColor(Color.rgb(0xff,0x8c,0x00));
									} else if (waveSeconds>5&&waveSeconds<=15) {
										textView2.setTextColor(Color.rgb(0xff,0x64,0x00));
									} else {
										textView2.setTextColor(Color.rgb(0xff,0x00,0x00));
									}
								}
							}
						}
		
						@Override
						public void onFinish() {
							if (alertDialog!=null){
								waveText = getString(R.string.alert_wave)+" 0.0 "+ getString(R.string.alert_seconds); 
								TextView textView2 = (TextView) alertDialog.findViewById(R.id.textView2);
								if (textView2!=null){
									textView2.setVisibility(View.VISIBLE);
									textView2.setText(waveText);
								}
							}
						}
		
					}.start();
				}

				// σχεδιάζει τον κύκλο του κύματος που μεγαλώνει πάνω στον χάρτη
				mapTimer = new CountDownTimer(60 * 1000, 100) {
					// Caches the clean map from static_map_temp once the download has set it;
					// until then the ticks draw nothing.
					private Bitmap mapBitmap = null;

					@Override
					public void onTick(long millisUntilFinished) {
						// Pixels = (elapsed seconds + detection delay) × wave speed / km per
						// pixel. At latitude 0, km per pixel is 2π × 6378137 / 16384 / 1000 / 2 ≈
						// 1.223. After 10 s with no delay and a speed of 3.5, the radius is 35 /
						// 1.223 ≈ 28.6.
						float radius = (float) (((double)(60*1000 - millisUntilFinished)/1000 + detectionDelay) * waveSpeed / metersPerPixel);
						if (alertDialog!=null) {
	                    	try {
								ImageView staticMap = (ImageView) alertDialog.findViewById(R.id.static_map_temp);
								if (staticMap!=null){
									BitmapDrawable mapDrawable;
									mapDrawable = (BitmapDrawable) staticMap.getDrawable();
									if (mapDrawable!=null && mapBitmap == null)
									{
										mapBitmap = mapDrawable.getBitmap();
									}
								}
								if (mapBitmap!=null) {
								    // Each tick draws on a fresh copy, so old circles never
								    // accumulate and the cached map stays clean.
								    Bitmap mapBitmapC = mapBitmap.copy(Bitmap.Config.ARGB_8888, true);
								    Canvas canvas = new Canvas(mapBitmapC);
								    Paint paint = new Paint();
								    paint.setColor(Color.RED);
								    paint.setStyle(Paint.Style.STROKE);
								    paint.setStrokeWidth(5);
								    // The circle is centred on the image, which is where the map's
								    // centre, the source, lies.
								    canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, radius, paint);
									staticMap = (ImageView) alertDialog.findViewById(R.id.static_map);
									if (staticMap!=null) {
										staticMap.setImageBitmap(mapBitmapC);
									}
								}

					        } catch (OutOfMemoryError e) {
								Log.d("EQN",e.getMessage());
					        }
						}
					}

					@Override
					public void onFinish() {
						// After 60 s the clean map replaces the drawn one.
						ImageView staticMapTemp = (ImageView) alertDialog.findViewById(R.id.static_map_temp);
						if (staticMapTemp!=null) {
							ImageView staticMap = (ImageView) alertDialog.findViewById(R.id.static_map);
							if (staticMap!=null) {
								staticMap.setImageDrawable(staticMapTemp.getDrawable());
							}
						}
					}
				};

				// The map timer runs for 60 s whatever the warning time, one frame every 100 ms.
				mapTimer.start();
			}
		}
	}
	
	/**
	 * Closes the overlay when the alarm is stopped through alarmstop.
	 */
	public class AlarmStopReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.solvono.distquakenoads.alarmstop")) {
				alertDialog.dismiss();
			}
		}
	}
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		// Every magnetometer and accelerometer event arrives here. The magnetometer only checks
		// for movement; the accelerometer feeds calibration and detection.
		if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			if (event.values.length >= 3) {
				long currentTime = System.nanoTime();
				// The first sample after a reset is the reference; later ones are compared at most
				// once a second.
				if (firstMagneticSample) {
					magneticReference[0] = event.values[0];
					magneticReference[1] = event.values[1];
					magneticReference[2] = event.values[2];
					lastMagneticTime = currentTime;
					firstMagneticSample = false;
				}
				// μεγάλη αλλαγή του μαγνητικού πεδίου σημαίνει μετακίνηση της συσκευής
				if (currentTime-lastMagneticTime > 1000000000) {
					magneticCurrent[0] = event.values[0];
					magneticCurrent[1] = event.values[1];
					magneticCurrent[2] = event.values[2];
					// A jump of more than 8 on any axis, in the sensor's microtesla, resets with
					// rc 0. The reference then moves to the new reading either way.
					if (Math.abs(magneticReference[0]-magneticCurrent[0])>8||
						Math.abs(magneticReference[1]-magneticCurrent[1])>8||
						Math.abs(magneticReference[2]-magneticCurrent[2])>8) {
						if (logEnabled) {
							String timestampText = "0" + "\f" + getTimestamp() + getResources().getString(R.string.update_change_in_orientation);
							writeLog(timestampText);
						}
						resetState(0);
					}
					
					// Reference and timestamp advance every second whatever the outcome, so a slow
					// drift spread over several seconds is not caught.
					lastMagneticTime = currentTime;
					magneticReference[0] = magneticCurrent[0];
					magneticReference[1] = magneticCurrent[1];
					magneticReference[2] = magneticCurrent[2];
				}
			}
		}
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			if (event.values.length >= 3) {
				long currentTime = System.nanoTime();
				if (firstOrientationSample) {
					// atan2 of the gravity components gives pitch and roll in degrees, between
					// -180 and 180.
					pitch = Math.atan2(event.values[1], event.values[2])/(2*Math.PI)*360;
					roll = Math.atan2(event.values[0], event.values[2])/(2*Math.PI)*360;
					lastOrientationTime = currentTime;
					firstOrientationSample = false;
				}
				// αλλαγή προσανατολισμού πάνω από 20 μοίρες ακυρώνει τη βαθμονόμηση
				if (currentTime-lastOrientationTime > 1000000000) {
					double currentPitch = Math.atan2(event.values[1], event.values[2])/(2*Math.PI)*360;
					double currentRoll = Math.atan2(event.values[0], event.values[2])/(2*Math.PI)*360;
					double pitchChange = Math.abs(currentPitch-pitch);
					// Wrap-around: a change from 179 to -179 is 358, corrected to 2.
					if(pitchChange>180) {
						pitchChange = Math.abs(pitchChange-360);
					}
					double rollChange = Math.abs(currentRoll-roll);
					if(rollChange>180) {
						rollChange = Math.abs(rollChange-360);
					}
					// Over 20 degrees resets with rc 0, which also sends a watchdog report when
					// the seismometer was calibrated.
					if (pitchChange>20||rollChange>20) {
						if (logEnabled) {
							String timestampText = "0" + "\f" + getTimestamp() + getResources().getString(R.string.update_change_in_orientation_acc);
							writeLog(timestampText);
						}
						resetState(0);
					}
					// Compared second by second like the magnetic check, so a slow tilt of under
					// 20 degrees per second never resets.
					lastOrientationTime = currentTime;
					pitch = currentPitch;
					roll = currentRoll;
				}
				accelerationValues[0] = event.values[0];
				accelerationValues[1] = event.values[1];
				accelerationValues[2] = event.values[2];
				
				// μέτρο της επιτάχυνσης μείον τη βάση της βαθμονόμησης
				float acceleration = (float) Math.sqrt(accelerationValues[0]*accelerationValues[0]+accelerationValues[1]*accelerationValues[1]+accelerationValues[2]*accelerationValues[2]) - baseline;

				// μετρήσεις μόνο 10 s μετά την επαναφορά, με σβηστή οθόνη και φορτιστή
				if ((currentTime-calibrationStartNanos > 10000000000L)&&
					(!screenOn&&powerConnected)) {
					
					// Calibration phase: baseline is still 0, so these are raw magnitudes. A
					// sample more than 0.7 from 9.81, e.g. 10.6, restarts calibration.
					if (!calibrated) {
						try {
							sampleWindow[sampleCount] = acceleration ;
						} catch (final ArrayIndexOutOfBoundsException e) {
							Log.d("EQN",e.getMessage());
						}
						if (sampleCount<sampleWindow.length - 1) {
							sampleCount++;
						} else {
							try {
								System.arraycopy(sampleWindow, 1, sampleWindow, 0, sampleWindow.length - 1);
							} catch (ArrayIndexOutOfBoundsException e) {
								Log.d("EQN",e.getMessage());
							} catch (IndexOutOfBoundsException e) {
								Log.d("EQN",e.getMessage());
							}
						}
						
						if (Math.abs(acceleration-9.81)>.7) {
							resetState(0);
						}
					}

					// Raw dump of every measured magnitude and its nanoTime, calibrated or not.
					if (recordData) {
						try {
							accelerationLog.writeFloat(acceleration);
							timeLog.writeLong(currentTime);
							accelerationLog.flush();
							timeLog.flush();
						} catch (IOException e) {
							Log.d("EQN",e.getMessage());
						}
					}

					// Detection phase: the baseline is removed, so a still phone gives samples
					// near 0.
					if (calibrated) {
						// The window's start times are taken from its first sample.
						if (bufferCount == 0) {
							windowStartMillis = System.currentTimeMillis();
							windowStartNanos = System.nanoTime();
						}
						
						sampleBuffer[bufferCount] = acceleration;
						bufferCount++;
						
						long waitingTime = currentTime-windowStartNanos;
						// το παράθυρο αξιολογείται μετά από 3 s και 64 δείγματα ή όταν γεμίσει
						if ((waitingTime>3000000000L&&bufferCount>=64)||
								bufferCount == sampleBuffer.length - 1) {
							
							// avEnergy is the window mean, sampleStdDeviation the population
							// deviation around it, and runningMax the largest absolute sample,
							// sent as a_max.
							float avEnergy = 0;
							
							float runningMax = 0;
							eventEndTime = System.currentTimeMillis();
							eventStartTime = windowStartMillis;

							for (int i = 0; i < bufferCount; i++) {
								avEnergy += sampleBuffer[i];
								if (Math.abs(sampleBuffer[i]) >
									runningMax) {
									runningMax = Math.abs(sampleBuffer[i]);
								}
							}
							
							// bufferCount is at least 64 here, or 1023, so the division never
							// meets zero.
							avEnergy = avEnergy / bufferCount;

							float sampleStdDeviation = 0;

							for (int i = 0; i < bufferCount; i++) {
								sampleStdDeviation += ((sampleBuffer[i]-avEnergy)*
										(sampleBuffer[i]-avEnergy));
							}
							
							sampleStdDeviation = (float) Math.sqrt(sampleStdDeviation/bufferCount);
							
							// δόνηση: αναφέρεται το πολύ μία φορά το λεπτό
							if ((sampleStdDeviation > stdDeviation*1.8)&&(currentTime-lastEventTime>60000000000L)) {
								// The window is copied before the checks below, so it is kept even
								// when the report is held back.
								waveData = new float[bufferCount];
								System.arraycopy(sampleBuffer, 0, waveData, 0, bufferCount);
								// Example: with a calibration deviation of 0.01, a window
								// deviation of 0.02 exceeds 0.018. It is reported if no report is
								// running, a position is known, the screen is off, and it is not
								// within 7 s of donotreport.
								long doNotReportTime = getDoNotReportTime();
								final boolean isTest = (System.currentTimeMillis()-doNotReportTime < 7000);
								// isScreenOn asks the power manager afresh rather than trusting
								// the field.
								if ((!alertInProgress)&&hasLocation()&&(!isScreenOn())&&(!isTest)) {
									detectionTime = currentTime;
									peakAcceleration = runningMax;
									lastEventTime = currentTime;
									sendAlert("1");
								}
							}
							
							// ισχυρή δόνηση: τοπικός ήχος το πολύ μία φορά στα 5 λεπτά
							if ((sampleStdDeviation > stdDeviation*1.8*alertSensitivity)&&(currentTime-lastVibrationTime > 300000000000L)) {
								lastVibrationTime = currentTime;
								// lastVibrationTime moves on even with the alarm setting off, so
								// the 5-minute spacing holds either way.
								if (PreferenceManager
										.getDefaultSharedPreferences(
												SensorService.this).getBoolean(
												"eqn_notify_alarm_vibration",
												false)) {
									Intent playIntent = new Intent(SensorService.this,PlayerService.class);
									playIntent.setAction("com.solvono.distquakenoads.action.PLAY1");
									startService(playIntent);
								}
							}
							
							// A judged window always starts a new one, whether or not anything was
							// reported.
							bufferCount = 0;
						}
					}

					// τέλος της βαθμονόμησης: γεμάτο παράθυρο ή 120 s
					if ((!calibrated)&&((sampleCount==sampleWindow.length - 1) || (currentTime-calibrationStartNanos > 120000000000L))) {

						// Mean, min and max use the first sampleCount-1 samples; min and max are
						// then taken relative to the mean. Example: 9.80, 9.82 and 9.81 with
						// sampleCount 4 give mean 9.81, min -0.01 and max 0.01.
						baseline = 0; 
						maxDeviation = -9999;
						minDeviation = 9999;
						
						for (int i = 0;i<sampleCount-1;i++) {
							baseline += sampleWindow[i];
							if (sampleWindow[i] < minDeviation) {
								minDeviation = sampleWindow[i];
							}
							if (sampleWindow[i] > maxDeviation) {
								maxDeviation = sampleWindow[i];
							}
						}
							
						baseline = baseline / (sampleCount-1);
						minDeviation = minDeviation-baseline;
						maxDeviation = maxDeviation-baseline;
						
						// Squares over the same samples are divided by sampleCount: in the example
						// above, 0.0002 / 4 = 0.00005, which gives 0.00707.
						stdDeviation = 0;
						for (int i = 0;i<sampleCount-1;i++)
							stdDeviation += ((sampleWindow[i]-baseline)*(sampleWindow[i]-baseline));
							
						stdDeviation = (float) Math.sqrt(stdDeviation/sampleCount);
						
						// ίσα min και max σημαίνουν σταματημένο επιταχυνσιόμετρο
						if (minDeviation!=maxDeviation&&
							minDeviation>-0.2&&maxDeviation<0.2) {
							// A spread within ±0.2 of the mean marks the seismometer calibrated,
							// starts the monitoring clock and sends a watchdog report when a
							// position is known; the example above passes.
							calibrated = true;
							monitoringStartNanos = System.nanoTime();	
							
							double alert_latitude = 0;
							if (location != null){
								alert_latitude = location.getLatitude();
							}
							if (!alertInProgress&&alert_latitude!=0){
								detectionTime = System.nanoTime();
								sendAlert("0");
							}
							if (logEnabled) {
								String timestampText = "0" + "\f" + getTimestamp() + getResources().getString(R.string.update_seismometer_calibrated);
								writeLog(timestampText);
							}
						} else {
							if (logEnabled) {
								String timestampText = "0" + "\f" + getTimestamp()+ getResources().getString(R.string.update_seismometer_problem);
								writeLog(timestampText);
							}
							// A spread reaching ±0.2, or a frozen sensor, restarts calibration
							// with rc 1, so no report is sent.
							resetState(1);
						}

						// Both outcomes clear the counts, so detection starts on an empty window.
						sampleCount = 0;
						bufferCount = 0;
					}
				}
			}
		}
	}

	/**
	 * Takes the last known fix at once and stores it as onLocationChanged would. It then asks for
	 * updates with locationRequest only if coarse location permission is granted; an
	 * IllegalStateException is only logged.
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
		String timestampText = "0" + "\f" + getTimestamp()+ getString(R.string.update_google_connected);
		writeLog(timestampText);
		try {
			location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
			SharedPreferences prefs = getSharedPreferences(MainActivity.class.getSimpleName(),Context.MODE_PRIVATE);
		    SharedPreferences.Editor editor = prefs.edit();
			if (location != null) {
				
               	DecimalFormat df = new DecimalFormat("##0.0");
               	latitudeText = df.format(location.getLatitude());
               	longitudeText = df.format(location.getLongitude());
               	if (mainOn) {
               		broadcastState();
               	}
				editor.putFloat("current_latitude",(float) location.getLatitude());
				editor.putFloat("current_longitude",(float) location.getLongitude());
			} else {
				editor.putFloat("current_latitude",0);
				editor.putFloat("current_longitude",0);
			}
			editor.apply();
			if (androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
			}
		} catch (IllegalStateException e) {
			Log.d("EQN", e.getMessage());
		}
		
	}

	/**
	 * Only logged; no reconnect is attempted here, and location stays as it was.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		String timestampText = "0" + "\f" + getTimestamp()
				+ getString(R.string.update_google_failed);
		writeLog(timestampText);
	}

	@Override
	public void onConnectionSuspended(int arg0) {

	}

	/**
	 * Undoes onStartCommand: releases the wake lock, unregisters each receiver it registered,
	 * disconnects location services and stops the sensors. The receivers are unregistered
	 * unconditionally, which requires onStartCommand to have run first.
	 */
	@Override
	public void onDestroy() {
		String timestampText = "0" + "\f" + getTimestamp() + getString(R.string.update_service_stop);
		writeLog(timestampText);

		if (wakeLock != null) {
			if (wakeLock.isHeld()) {
				wakeLock.release();
				wakeLockHeld = false;
			}
		}
		
		unregisterReceiver(stopReceiver);
		unregisterReceiver(screenReceiver);
		unregisterReceiver(mainReceiver);
		unregisterReceiver(connectivityReceiver);
		unregisterReceiver(powerReceiver);
		unregisterReceiver(sendInfoReceiver);
		unregisterReceiver(geoReceiver);
		unregisterReceiver(mailReceiver);
		unregisterReceiver(mediumReceiver);
		unregisterReceiver(smsReceiver);
		unregisterReceiver(latLonReceiver);
		unregisterReceiver(calibrationReceiver);
		unregisterReceiver(alarmPlayReceiver);
		unregisterReceiver(alarmStopReceiver);

		if (googleApiClient != null) {
			googleApiClient.disconnect();
		}

		if (sensorsRegistered) {
			unregisterSensors();
		}

		super.onDestroy();
	}
}
