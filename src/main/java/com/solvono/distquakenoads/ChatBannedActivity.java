/*
 * Shows the signed-in user's personal block list, loaded from a server, and lets them lift one
 * block per row. On each resume the list is cleared and LoadBanListTask posts the user's nick and
 * uID, then on the UI thread parses a JSON array into BannedEntry rows added through
 * BannedAdapter. A row's button stores its position and user code in selected_entry and
 * selected_entry_code, then calls unbanUser. RemoveBanTask copies those values when it is created,
 * posts the code, and on an "ok" reply removes the row. Both tasks and the adapter work on one
 * shared list, and network or parse failures show a centred toast.
 */
package com.solvono.distquakenoads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatBannedActivity extends AppCompatActivity {
	/**
	 * The same list object is handed to BannedAdapter, so rows added or removed here or through
	 * the adapter appear once notifyDataSetChanged runs.
	 */
	private List<BannedEntry> eventList;
	private BannedAdapter adapter;
	/**
	 * Empty when nobody is signed in or no nick is linked; set once in onCreate and sent with
	 * every request.
	 */
	private String sys_nick = "";
	private String sys_user_id = "";
	/**
	 * Row index and user code of the last clicked unban button, read by RemoveBanTask's field
	 * initializers.
	 */
	private int selected_entry = 0;
	private int selected_entry_code = 0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		AppStartTrace.setLauncherActivityOnCreateTime("com.solvono.distquakenoads.ChatBannedActivity");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_banned);
		// Identity is read only here, so a sign-in change while the activity lives is not picked
		// up by later requests.
		sys_nick = getNick();
		sys_user_id = getFirebaseUserId();
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setLogo(R.drawable.person);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(getString(R.string.chat_pop_blocked_list));
		toolbar.setTitleTextAppearance(getApplicationContext(), R.style.CodeFont);

		// Created before the adapter so that both hold the same list.
		eventList = new ArrayList<>();
		eventList.clear();
		adapter = new BannedAdapter(this, eventList);
		ListView listView = findViewById(R.id.listview);
		listView.setAdapter(adapter);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		AppStartTrace.setLauncherActivityOnResumeTime("com.solvono.distquakenoads.ChatBannedActivity");
		super.onResume();
		// Cleared before each reload because LoadBanListTask appends rows; without this, returning
		// to the screen would list every entry twice.
		eventList.clear();
		adapter.notifyDataSetChanged();
		new LoadBanListTask().execute(this);
	}

	@Override
	protected void onStart() {
		AppStartTrace.setLauncherActivityOnStartTime("com.solvono.distquakenoads.ChatBannedActivity");
		super.onStart();
	}

	/**
	 * Each call builds a new task, and its field initializers run now on the UI thread, fixing
	 * which entry it targets.
	 */
	private void unbanUser() {
		new RemoveBanTask().execute(this);
	}

	/**
	 * Returns an empty string when there is no current Firebase user.
	 */
	public String getFirebaseUserId() {
		String uid = "";
		final FirebaseAuth mAuth = FirebaseAuth.getInstance();
		if (mAuth != null) {
			final FirebaseUser currentUser = mAuth.getCurrentUser();
			if (currentUser != null) {
				uid = currentUser.getUid();
			}
		}
		return uid;
	}

	/**
	 * The nick comes from the preferences file named after MainActivity, and only if a user is
	 * signed in and the "nicklinked" flag is true; otherwise it is empty.
	 */
	public String getNick() {
		String nickn = "";
		FirebaseAuth mAuth = FirebaseAuth.getInstance();
		if(mAuth.getCurrentUser()!=null) {
			SharedPreferences pref = getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
			if (pref.getBoolean("nicklinked", false)) {
				nickn = pref.getString("nick", "");
			}
		}
		return nickn;
	}

	protected class LoadBanListTask extends AsyncTask<Context, Void, String> {

		String line = null;
		String responseBody;
		/**
		 * Set in doInBackground and read in onPostExecute: 1 means an IOException, covering
		 * connect, write, read or an HTTP error status.
		 */
		int result;

		@Override
		protected String doInBackground(Context... params) {
			Map<String, String> dataParams = new HashMap<String, String>();
			dataParams.put("empty", "empty");
			dataParams.put("nick", sys_nick);
			dataParams.put("uID", sys_user_id);
			String dataToSend = FormEncoder.encode(dataParams);
			HttpURLConnection conn = null;
			try {
				URL url = new URL(getString(R.string.server_name)+"distquake_download_ban_personal.php");
				conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument( url.openConnection());
				conn.setDoOutput(true);
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(10000);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
				conn.setRequestMethod("POST");
				// The length is counted with the same default charset that PrintWriter uses to
				// write, so the declared size matches the body.
				conn.setFixedLengthStreamingMode(dataToSend.getBytes().length);
				PrintWriter out = new PrintWriter(conn.getOutputStream());
				out.print(dataToSend);
				out.close();
				InputStream is = new BufferedInputStream(conn.getInputStream());
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				StringBuilder sb = new StringBuilder();
				while ((line = reader.readLine()) != null) {
					// Every line gets a trailing newline, so a one-line reply "no_banned" becomes
					// "no_banned\n", the form the check below expects.
					sb.append(line).append("\n");
				}
				is.close();
				responseBody = sb.toString();
				// 0 = JSON list received, 2 = nobody is blocked
				if (responseBody.equalsIgnoreCase("no_banned\n")) {
					result=2;
				}else{
					// Any other body counts as a list, and if it is not valid JSON the failure
					// surfaces in onPostExecute as a JSONException.
					result = 0;
				}
			} catch (IOException e) {
				result = 1;
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
			return "COMPLETE!";
		}
		@Override
		protected void onPostExecute(String r) {
			super.onPostExecute(r);
			if(result==0){
				try {
					// Each element needs both "nick_to" and "user_code_to" or a JSONException is
					// thrown, and rows added before the bad element stay in the list.
					JSONArray jsonArray = new JSONArray(responseBody);
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject ob = jsonArray.getJSONObject(i);
						String sys_nick_to = ob.getString("nick_to");
						int sys_user_code_to = ob.getInt("user_code_to");
						BannedEntry entry = new BannedEntry();
						entry.setNick(sys_nick_to);
						entry.setUserCode(sys_user_code_to);
						// addEntry notifies the adapter for each row, so the ListView refreshes
						// once per entry.
						adapter.addEntry(entry);
					}
				} catch (JSONException e) {
					Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.manual_error), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}


			}
			if(result==1){
				Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.manual_error), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}
	}


	/**
	 * Asks the server to lift the block on the entry selected when the task is created, then drops
	 * that row locally on success.
	 */
	protected class RemoveBanTask extends AsyncTask<Context, Void, String> {

		String line = null;
		String responseBody;
		int result;
		// Taken at creation, so a later click on another row does not change this task's entry.
		final int entryCode = selected_entry_code;
		/**
		 * Requires selected_entry to be a valid index at creation; the click handler sets it just
		 * before unbanUser.
		 */
		final BannedEntry entry = eventList.get(selected_entry);

		@Override
		protected String doInBackground(Context... params) {
			Map<String, String> dataParams = new HashMap<String, String>();
			dataParams.put("nick", sys_nick);
			dataParams.put("uID", sys_user_id);
			dataParams.put("user_code_to", Integer.toString(entryCode));
			String dataToSend = FormEncoder.encode(dataParams);
			HttpURLConnection conn = null;

			try {
				URL url = new URL(getString(R.string.server_name)+"distquake_upload_ban_personal_remove2.php");
				conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
				conn.setDoOutput(true);
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(10000);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
				conn.setRequestMethod("POST");
				conn.setFixedLengthStreamingMode(dataToSend.getBytes().length);
				PrintWriter out = new PrintWriter(conn.getOutputStream());
				out.print(dataToSend);
				out.close();
				InputStream is = new BufferedInputStream(conn.getInputStream());
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				StringBuilder sb = new StringBuilder();
				while ((line = reader.readLine()) != null) {
					sb.append(line).append("\n");
				}
				is.close();
				responseBody = sb.toString();

				// Only the exact reply "ok" counts as success, in any letter case; any other body,
				// such as "error", is treated as a failure.
				if (responseBody.equalsIgnoreCase("ok\n")) {
					result = 0;
				}
				else{
					result = 1;
				}
			} catch (IOException e) {
				result = 1;
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
			return "COMPLETE!";
		}
		@Override
		protected void onPostExecute(String r) {
			super.onPostExecute(r);
			if(result==0){
				// Removes the entry captured at creation, wherever it stands by the time the reply
				// arrives.
				eventList.remove(entry);
				// Needed because the list was changed directly rather than through the adapter.
				adapter.notifyDataSetChanged();
			}
			if(result==1){
				Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.manual_error), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}
	}

	/**
	 * Presents the shared list as one row per blocked user, each with an unban button.
	 */
	private class BannedAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private List<BannedEntry> eventList;

		private BannedAdapter(Activity pContext, List<BannedEntry> pList) {
			mInflater = LayoutInflater.from(pContext);
			eventList = pList;
		}
		public void addEntry(BannedEntry event) {
			eventList.add(event);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return eventList.size();
		}

		@Override
		public Object getItem(int position) {
			return eventList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id because entries carry no stable key.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			// A fresh row is inflated on every call without reusing convertView, and the font is
			// loaded from assets each time.
			mInflater = getLayoutInflater();
			View v = mInflater.inflate(R.layout.chat_banned_entry, parent, false);

			Typeface face = Typeface.createFromAsset(getAssets(),
					"fonts/Roboto-Light.ttf");

			TextView textView1 = v.findViewById(R.id.textView1);
			textView1.setTypeface(face);
			textView1.setText(eventList.get(position).nick);

			Button button1 = v.findViewById(R.id.button1);
			button1.setTypeface(face);
			button1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// RemoveBanTask takes its entry from these fields when unbanUser creates it.
					selected_entry_code = eventList.get(position).userCode;
					selected_entry = position;
					unbanUser();
				}
			});
			

			return v;
		}
	}


	/**
	 * Plain holder for one block, with no equals override, so RemoveBanTask's list removal matches
	 * this exact object.
	 */
	private class BannedEntry {
		private String nick;
		private int userCode;

		public void setUserCode(int _userCode) {
			this.userCode = _userCode;
		}

		public void setNick(String _nick) {
			this.nick = _nick;
		}

	}

}
