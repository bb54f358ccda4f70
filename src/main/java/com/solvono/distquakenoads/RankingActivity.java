/*
 * Shows a ranking of nicknames with country flags and detection counts, and refreshes it from a
 * server at most once every ten minutes. On resume, if the last download is older than that and a
 * network is up, DownloadRankingTask posts a form request and parses the JSON array into parallel
 * arrays. SaveRankingTask then replaces the local "ranking" table, stamps the download time and
 * starts a load. Otherwise the stored table is loaded directly. LoadRankingTask reads the table
 * sorted by detections, optionally filtered by a nick prefix from the search view, and fills the
 * shared list through the adapter; the resumed and loading flags decide whether results are shown
 * and whether a new load may start.
 */
package com.solvono.distquakenoads;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


public class RankingActivity extends AppCompatActivity {

    /**
     * Opens the local database that holds the "ranking" table; the save task writes it and the
     * load task reads it, each on a background thread.
     */
    private DatabaseHelper dbHelper;

    private RankingAdapter adapter;
    /**
     * The adapter is given this same list object, so clearing it here empties what the list view
     * shows.
     */
    private List<RankingEntry> rankingEntries;

    /**
     * True between onResume and onPause. A download starts and loaded rows are shown only while it
     * is true, so results that arrive while paused are dropped.
     */
    private boolean resumed;
    /**
     * True from loadRanking until LoadRankingTask finishes. The save task, a failed download and
     * onResume check it so that they do not start a second load while one is running.
     */
    private boolean loading = false;
    private boolean searching = false;

    /**
     * Used only while searching is true. An empty submit turns searching off but leaves the
     * previous query stored.
     */
    private String searchQuery = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.rankinglist);

        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        toolbar.setLogo(R.drawable.trophy);

        toolbar.setTitleTextAppearance(getApplicationContext(),R.style.CodeFont);

        setSupportActionBar(toolbar);

        if(getSupportActionBar() != null) {

            getSupportActionBar().setTitle(getString(R.string.ranking_ranking));

        }

        dbHelper = new DatabaseHelper(getApplicationContext());

        rankingEntries = new ArrayList<>();

        rankingEntries.clear();

        // Shares rankingEntries with the activity, so adding or clearing entries in either place
        // changes the same rows.
        adapter = new RankingAdapter(this,rankingEntries);

        ListView listView = findViewById(R.id.listview);
        listView.setAdapter(adapter);

        TextView textView = findViewById(R.id.textView1);
        // The same font asset is loaded again for each row in RankingAdapter.getView.
        Typeface face = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");

        textView.setTypeface(face);


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.ranking_menu, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);

        if(searchItem != null) {

            // The action view can be null when the menu item has none, and the search setup is
            // then skipped.
            SearchView searchView = (SearchView) searchItem.getActionView();

            if(searchView != null) {
                searchView.setQueryHint(getString(R.string.menu_search));

                // Replaces the close button's default behaviour: closeSearch clears and collapses
                // the view, and the list reloads only when a submitted search was active.
                ImageView imgClose = searchView.findViewById(R.id.search_close_btn);
                imgClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        closeSearch(searchView,searchItem,view);
                        // After a submitted search the full list is loaded again.
                        if(searching) {
                            searching = false;
                            loadRanking();
                        }
                    }
                });

                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String s) {

                        // An empty submit shows the full list again; otherwise the load filters by
                        // prefix, so submitting "ka" keeps only nicks that start with "ka".
                        if(searchView.getQuery().length() == 0) {
                            searching = false;
                        } else {
                            searching = true;
                            searchQuery = s;
                        }
                        rankingEntries.clear();
                        adapter.notifyDataSetInvalidated();

                        loadRanking();

                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String s) {
                        return false;
                    }
                });
            }
        }

        return super.onCreateOptionsMenu(menu);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {

        resumed = false;

        super.onPause();

    }

    @Override
    public void onResume() {

        super.onResume();

        resumed = true;



        // Rebuilding the menu calls onCreateOptionsMenu again, which sets up the search view and
        // its listeners afresh.
        invalidateOptionsMenu();

        SharedPreferences prefs = getSharedPreferences(MainActivity.class.getSimpleName(),Context.MODE_PRIVATE);

        // The default of 0 makes a first visit always count as stale, so a download is tried.
        long ranking_last_dl_time = prefs.getLong("ranking_last_download",0);

        // 600000 ms is ten minutes. A last download 11 minutes ago gives 660000 > 600000, so a
        // download is tried if the network is up.
        if(System.currentTimeMillis() - ranking_last_dl_time > 600000) { //10 min

            if(isNetworkAvailable()) {

                downloadRanking();

            } else {

                // With no network the stored table is shown even though it is stale.
                loadRanking();

            }

        } else {

            // Within ten minutes of the last download, the stored table is read again unless a
            // load is already running.
            if(!loading) {

                loadRanking();

            }

        }

    }

    private void downloadRanking() {

        // Only starts while the activity is in the foreground; onResume sets resumed before it
        // calls here.
        if(resumed) {

            ProgressBar progressBar = findViewById(R.id.progressBar1);

            progressBar.setVisibility(View.VISIBLE);

            new DownloadRankingTask().execute(this);

        }

    }

    private class DownloadRankingTask extends AsyncTask<Context, Integer, String> {

        /**
         * Both fields are set in doInBackground and read in onPostExecute; AsyncTask makes the
         * background writes visible on the UI thread.
         */
        private String json = "";
        private boolean success = true;

        @Override
        protected String doInBackground(Context... params)  {

            HttpURLConnection httpsConn = null;

            try {

                Map<String, String> postDataParams = new HashMap<>();

                // The request carries a single fixed field, so every download asks for the same
                // whole ranking.
                postDataParams.put("empty","empty");

                String postData;

                postData = FormEncoder.encode(postDataParams);

                byte[] postDataBytes;

                postDataBytes = postData.getBytes();

                try {

                    URL urlDownloadRanking = new URL(getString(R.string.server_name) + "distquake_download_ranking.php");

                    // The Firebase Performance wrapper records the timing of this request; the
                    // connection is otherwise used as a plain HttpURLConnection.
                    httpsConn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(urlDownloadRanking.openConnection());

                    httpsConn.setDoOutput(true);
                    // A connect or read that takes longer than 10 seconds throws an IOException,
                    // which the catch below handles.
                    httpsConn.setConnectTimeout(10000);
                    httpsConn.setReadTimeout(10000);
                    httpsConn.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
                    httpsConn.setRequestMethod("POST");
                    // The body length is known in advance, so it is streamed with a fixed
                    // Content-Length instead of being buffered.
                    httpsConn.setFixedLengthStreamingMode(postDataBytes.length);

                    PrintWriter out = new PrintWriter(httpsConn.getOutputStream());

                    out.print(postData);
                    out.close();

                    InputStream in = new BufferedInputStream(httpsConn.getInputStream());

                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));

                    StringBuilder result = new StringBuilder();

                    String line;

                    // Lines are joined without separators, which is harmless for a JSON body.
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }

                    in.close();

                    json = result.toString();

                    // The flag is set to false only after the whole body has been read, and
                    // onPostExecute parses the text only when the flag is false.
                    success = false;

                } catch(IOException e) {

                    // On a network error the flag stays true, and onPostExecute hides the progress
                    // bar and shows the stored ranking instead.
                    success = true;

                }

            } finally {

                // Runs on both the success path and the error path, so the connection is always
                // released.
                if (httpsConn != null) {
                    httpsConn.disconnect();
                }

            }

            return "COMPLETE!";

        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);

            if(!success) {

                try {

                    // Expects an array of objects whose fields ni, co and de are strings; co and
                    // de are parsed as ints, so {"ni":"abc","co":"7","de":"12"} gives nick abc,
                    // country 7 and 12 detections.
                    JSONArray jsonReader = new JSONArray(json);

                    String [] nicks = new String[jsonReader.length()];
                    int [] countries = new int[jsonReader.length()];
                    int [] detected = new int[jsonReader.length()];

                    JSONObject jsonObject;

                    for (int i = 0; i < jsonReader.length(); i++) {

                        jsonObject = jsonReader.getJSONObject(i);

                        nicks[i] = jsonObject.getString("ni");
                        countries[i] = Integer.parseInt(jsonObject.getString("co"));
                        detected[i] = Integer.parseInt(jsonObject.getString("de"));

                    }

                    // The progress bar stays visible through the save and is hidden by the load
                    // that follows it.
                    new SaveRankingTask("ranking",nicks,countries,detected).execute(getApplicationContext());

                } catch(JSONException | ArrayIndexOutOfBoundsException e) {

                    if(e.getMessage() != null) {

                        Log.d("EQN", e.getMessage());

                    }

                    // After a parse error only the progress bar is hidden. The list is not
                    // reloaded and no download time is stored, so the next onResume tries the
                    // download again.
                    ProgressBar progressBar = findViewById(R.id.progressBar1);

                    progressBar.setVisibility(View.GONE);

                }

            } else {

                ProgressBar progressBar = findViewById(R.id.progressBar1);

                progressBar.setVisibility(View.GONE);

                // A failed download still shows the stored ranking.
                if(!loading) {

                    loadRanking();

                }

            }

        }

    }

    private class SaveRankingTask extends AsyncTask<Context, Integer, String> {

        /**
         * The three arrays are parallel: index i in each belongs to the same player.
         */
        private final String tableName;
        private final String [] nicks;
        private final int [] countries;
        private final int [] detected;

        private SaveRankingTask(String tableName, String [] nicks, int [] countries, int [] detected) {
            this.tableName = tableName;
            this.nicks = nicks;
            this.countries = countries;
            this.detected = detected;
        }

        @Override
        protected String doInBackground(Context... params) {

            SQLiteDatabase db = dbHelper.getWritableDatabase();

            if (db != null) {

                // All old rows are removed first, so the table holds exactly the latest download.
                db.delete(tableName,null, null);

                // One ContentValues is reused, and each loop overwrites the same three keys before
                // its insert.
                ContentValues values = new ContentValues();

                for(int i = 0; i < nicks.length; i++) {

                    values.put("nick", nicks[i]);
                    values.put("country", countries[i]);
                    values.put("detected", detected[i]);

                    db.insert(tableName, null, values);

                }

            }

            return "COMPLETE!";

        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);

            SharedPreferences prefs = getSharedPreferences(MainActivity.class.getSimpleName(),Context.MODE_PRIVATE);

            SharedPreferences.Editor edit = prefs.edit();

            // The time is stored only after a successful save, so a failed download leaves the old
            // stamp and the next resume retries.
            edit.putLong("ranking_last_download",System.currentTimeMillis());

            edit.apply();

            // Reloads from the table so the new rows appear, unless a load is already running.
            if(!loading) {

                loadRanking();

            }


        }

    }

    private void loadRanking() {

        // Shown here and hidden by LoadRankingTask, but only if the activity is still resumed when
        // the task finishes.
        ProgressBar progressBar = findViewById(R.id.progressBar1);

        progressBar.setVisibility(View.VISIBLE);

        rankingEntries.clear();
        adapter.notifyDataSetInvalidated();

        // Set on the UI thread before the task starts, so a save that completes meanwhile sees
        // it; the task's onPostExecute resets it.
        loading = true;
        new LoadRankingTask().execute(this);

    }

    private class LoadRankingTask extends AsyncTask<Context, Integer, String> {

        /**
         * Produced on the background thread and read and closed in onPostExecute; it stays null if
         * no database could be opened.
         */
        private Cursor cursor;

        @Override
        protected String doInBackground(Context... params) {

            SQLiteDatabase db = dbHelper.getReadableDatabase();

            if (db != null) {

                String [] columns = {"_id", "nick", "country", "detected"};

                if(!searching) {

                    cursor = db.query("ranking", columns, null, null, null, null, "detected DESC");

                } else {

                    // The trailing % makes this a prefix match, and SQLite's LIKE ignores ASCII
                    // case by default, so "Ab" also matches "abc". Rows come highest detections
                    // first.
                    cursor = db.query("ranking",columns,"nick LIKE?",new String[]{ searchQuery + "%" },null,null,"detected DESC");

                }

            }

            return "COMPLETE!";

        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);

            // While paused, no rows are added and the cursor is only closed, because onResume
            // starts a fresh load anyway.
            if(resumed) {

                ProgressBar progressBar = findViewById(R.id.progressBar1);

                progressBar.setVisibility(View.GONE);

                if(cursor != null) {

                    // Resets the cursor to before the first row so the loop below visits every row
                    // from the start.
                    cursor.moveToPosition(-1);

                    while (cursor.moveToNext()) {

                        int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                        String nick = cursor.getString(cursor.getColumnIndexOrThrow("nick"));
                        int country = cursor.getInt(cursor.getColumnIndexOrThrow("country"));
                        int detected = cursor.getInt(cursor.getColumnIndexOrThrow("detected"));

                        RankingEntry tmpEntry = new RankingEntry();

                        tmpEntry.setId(id);
                        tmpEntry.setNick(nick);
                        tmpEntry.setCountry(country);
                        tmpEntry.setDetected(detected);

                        // Each addEntry call notifies the list view, so the rows appear as the
                        // cursor is read.
                        adapter.addEntry(tmpEntry);

                    }

                    cursor.close();

                }

            } else if (cursor != null) {

                cursor.close();

            }

            // Cleared on every path, including the paused one, so later loads are not blocked.
            loading = false;

        }

    }

    private boolean isNetworkAvailable() {

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean isAvailable = false;

        if(connectivityManager != null) {

            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            if (networkInfo != null) {

                // The network must be both connected and available. A network that is connected
                // but reports not available yields false.
                if (networkInfo.isConnected()) {
                    isAvailable = true;
                }

                if (!networkInfo.isAvailable()) {
                    isAvailable = false;
                }

            }

        }

        return isAvailable;

    }

    private class RankingAdapter extends BaseAdapter {

        private final List<RankingEntry> entries;

        private LayoutInflater inflater;

        private RankingAdapter(Activity activity, List<RankingEntry> entries) {
            inflater = LayoutInflater.from(activity);
            this.entries = entries;
        }

        void addEntry(RankingEntry entry) {
            entries.add(entry);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public Object getItem(int i) {
            return entries.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The id is just the position; the database id is shown separately in the row text.
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {

            inflater = getLayoutInflater();

            View dataRow = inflater.inflate(R.layout.ranking_entry, parent, false);

            Typeface face = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");

            TextView textId = dataRow.findViewById(R.id.textView1);

            // Shows the row's database _id, not its position in the sorted list.
            textId.setText(Integer.toString(entries.get(i).getId()));

            TextView textNick = dataRow.findViewById(R.id.textView2);

            textNick.setTypeface(face);
            textNick.setText(entries.get(i).getNick());

            TextView textDetected = dataRow.findViewById(R.id.textView3);

            textDetected.setTypeface(face);
            textDetected.setText(Integer.toString(entries.get(i).getDetected()));

            ImageView flagView = dataRow.findViewById(R.id.imageView1);

            // A country of zero or less means no flag, and the image is hidden.
            if(entries.get(i).getCountry() > 0) {

                String flagIndex = Integer.toString(entries.get(i).getCountry());

                // The code is padded to three digits: country 7 becomes "007" and resolves to
                // drawable "flag007", 42 becomes "042", and codes of three or more digits are left
                // unchanged.
                if(flagIndex.length() == 1) {

                    flagIndex = "00" + flagIndex;

                } else if(flagIndex.length() == 2) {

                    flagIndex = "0" + flagIndex;

                }

                String flagName = "flag" + flagIndex;

                String mDrawableName = "drawable/" + flagName;

                // The drawable is looked up by name at runtime, and getIdentifier returns 0 when
                // no resource has that name.
                int flagResId = getResources().getIdentifier(mDrawableName , null, getPackageName());

                flagView.setImageResource(flagResId);
                flagView.setVisibility(View.VISIBLE);

            } else {

                flagView.setVisibility(View.GONE);

            }

            return dataRow;

        }

    }

    /**
     * A holder for one cursor row, filled in LoadRankingTask and read by the adapter.
     */
    private static class RankingEntry {

        private int id;
        private String nick;
        private int country;
        private int detected;

        private RankingEntry() { }

        private void setId(int id) { this.id = id; }

        private void setNick(String nick) {
            this.nick = nick;
        }

        private void setCountry(int country) {
            this.country = country;
        }

        private void setDetected(int detected) {
            this.detected = detected;
        }

        public int getId() { return id; }

        public String getNick() {
            return nick;
        }

        public int getCountry() {
            return country;
        }

        public int getDetected() {
            return detected;
        }
    }

    /**
     * The query is cleared without submitting, so no reload happens here; the close button's
     * listener turns searching off and reloads.
     */
    private static void closeSearch(SearchView searchView, MenuItem searchItem, View view) {

        searchView.setQuery("",false);
        searchView.onActionViewCollapsed();

        searchItem.collapseActionView();

    }

}
