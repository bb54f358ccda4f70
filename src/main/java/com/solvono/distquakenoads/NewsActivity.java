/*
 * Shows a per-language list of news entries fetched from a server, and lets users submit links and
 * publish or delete entries. onCreate reads the language postfix and user data from the intent.
 * loadNewsIfStale then picks between a fresh download (DownloadNewsTask) and the local cache file
 * (CacheLoadTask). Both refill the shared parallel arrays and the newsItems list that NewsAdapter
 * displays. The download rewrites the cache file, whose first line, a timestamp, later decides
 * whether to download again. Upload, delete and publish each POST a form off the main thread, and
 * on an ok reply call refreshNews to reload the list.
 */
package com.solvono.distquakenoads;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsActivity extends AppCompatActivity {

    /**
     * Per-language suffix. It is appended to the cache file name and the preference keys, picks
     * the toolbar logo and title, and is sent to the server as postfix. When the intent has extras
     * but no postfix it stays null, and Java string concatenation then puts the text null into
     * those names.
     */
    private String languagePostfix;
    /**
     * The eight arrays from here to ids are parallel: index i in each describes the same record.
     * DownloadNewsTask and CacheLoadTask reallocate all of them with one count before filling
     * them.
     */
    private String[] newsTitles;
    private String[] newsDescriptions;
    private String[] newsAuthors;
    /**
     * Highest news ID seen so far. It is loaded from preferences in onCreate and raised after each
     * download; a download never lowers it below the stored value.
     */
    private int lastNewsId;
    private String[] newsLinks;
    private String[] newsImageLinks;
    private String[] newsDates;
    private int[] previousIds;
    private int[] ids;
    private String userId;
    private String nickname;
    /**
     * Comes from the intent. It decides whether the first two menu items show, and whether the
     * user sees his own entries that have a nonzero prev value.
     */
    private boolean canModerate;
    /**
     * The same list object is handed to NewsAdapter, so clearing or adding here changes what the
     * adapter shows.
     */
    private List<NewsItem> newsItems;
    /**
     * The two zones and the two formats are used only by convertServerDate. onCreate sets them
     * before any task can start.
     */
    private TimeZone serverTimeZone;
    private TimeZone localTimeZone;
    private SimpleDateFormat serverDateFormat;
    private SimpleDateFormat localDateFormat;
    private Calendar calendar;

    private NewsAdapter newsAdapter;

    /**
     * Plain holder for one displayed entry; prev keeps the server's prev value, where 0 marks an
     * entry shown to everyone. date has no getter: the adapter reads the author and date fields
     * directly, which the enclosing class may do with private members of a nested class.
     */
    private class NewsItem {
        private String title;
        private String description;
        private String author;
        private String link;
        private String imageLink;
        private String date;
        private int prev;
        private int id;

        int getId() {
            return id;
        }

        void setId(int id) {
            this.id = id;
        }

        String getTitle() {
            return title;
        }

        void setTitle(String title) {
            this.title = title;
        }

        String getDescription() {
            return description;
        }

        void setDescription(String description) {
            this.description = description;
        }

        String getAuthor() {
            return author;
        }

        void setAuthor(String author) {
            this.author = author;
        }

        String getLink() {
            return link;
        }

        void setLink(String link) {
            this.link = link;
        }

        String getImageLink() {
            return imageLink;
        }

        void setImageLink(String imageLink) {
            this.imageLink = imageLink;
        }

        void setDate(String date) {
            this.date = date;
        }

        int getPrev() {
            return prev;
        }

        void setPrev(int prev) {
            this.prev = prev;
        }
    }

    /**
     * Sends a link for the current language, with the user's nick and ID, and reports the server's
     * one-word reply as a toast. The outcome reaches onPostExecute through the failed and response
     * fields rather than through the returned string.
     */
    class UploadNewsTask extends AsyncTask<Context, Integer, String> {
        String lastLine = null;
        String response = "";
        /**
         * Starts true and is cleared only after the whole reply has been read, so any IOException
         * along the way leaves it set.
         */
        boolean failed = true;

        String newsLink;

        private UploadNewsTask(String newsLink) {
            this.newsLink = newsLink;
        }

        @Override
        protected String doInBackground(Context... params) {
            final String encoding = "utf-8";
            String dataToString = null;
            HttpURLConnection urlConnection = null;

            try {
                Map<String, String> data = new HashMap<>();
                data.put("postfix", languagePostfix);
                data.put("link", newsLink);
                data.put("nick", nickname);
                data.put("uID", userId);

                // The body is encoded once so its byte length can be declared before writing.
                dataToString = FormEncoder.encode(data);

                URL url = new URL(getString(R.string.server_name) + "distquake_upload_news.php");
                urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                urlConnection.setDoOutput(true);
                // Both timeouts are 10000 ms, 10 s; a timeout is thrown as an IOException and ends
                // in the failed branch.
                urlConnection.setConnectTimeout(10000);
                urlConnection.setReadTimeout(10000);
                urlConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded;charset=" + encoding);
                urlConnection.setRequestMethod("POST");
                // The declared length and the PrintWriter below both use the platform default
                // charset, so the byte count matches what is written; a different count would make
                // the request fail.
                urlConnection.setFixedLengthStreamingMode(dataToString.getBytes().length);

                PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
                out.print(dataToString);
                // Closing the writer sends the body; the reply is read only after this.
                out.close();

                // getInputStream throws an IOException for an HTTP error status, which also ends
                // in the failed branch.
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                StringBuilder sb = new StringBuilder();

                // Lines are joined with no separator, so a reply of ok followed by a line break
                // becomes exactly ok for the comparisons in onPostExecute.
                while ((lastLine = reader.readLine()) != null) {
                    sb.append(lastLine);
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
            // onPostExecute does not examine this returned text.
            return "COMPLETE!";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (!failed) {
                // Each known reply word selects its own message; any other text, including an
                // empty reply, falls to the generic error. Only ok reloads the list.
                switch (response) {
                    case "ok": {
                        Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.news_uploaded), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();

                        // Downloads again, so the submitted entry appears once the download filter
                        // keeps it.
                        refreshNews();
                        break;
                    }
                    case "too_many_mod": {
                        Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.news_toomany_mod), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        break;
                    }
                    case "too_many": {
                        Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.news_toomany), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        break;
                    }
                    case "no_mod": {
                        Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.news_nomod), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        break;
                    }
                    case "no_page": {
                        Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.news_nopage), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        break;
                    }
                    default: {
                        Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.manual_error), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        break;
                    }
                }
            } else {
                Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.manual_error), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    }

    /**
     * Fetches every entry for the current language as a JSON array, sending only the postfix. It
     * then filters the entries, writes the kept ones to the cache file and shows them.
     */
    class DownloadNewsTask extends AsyncTask<Context, Integer, String> {
        String lastLine = null;
        String response = "";
        boolean failed = true;

        @Override
        protected String doInBackground(Context... params) {
            final String encoding = "utf-8";
            String dataToString;
            HttpURLConnection urlConnection = null;

            try {
                Map<String, String> data = new HashMap<>();
                data.put("postfix", languagePostfix);

                dataToString = FormEncoder.encode(data);

                URL url = new URL(getString(R.string.server_name) + "distquake_download_news.php");
                urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                urlConnection.setDoOutput(true);
                urlConnection.setConnectTimeout(10000);
                urlConnection.setReadTimeout(10000);
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=" + encoding);
                urlConnection.setRequestMethod("POST");
                urlConnection.setFixedLengthStreamingMode(dataToString.getBytes().length);

                PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
                out.print(dataToString);
                out.close();

                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                StringBuilder sb = new StringBuilder();

                while ((lastLine = reader.readLine()) != null) {
                    sb.append(lastLine);
                    // Unlike the other tasks it keeps line breaks between lines; JSONArray treats
                    // them as whitespace.
                    sb.append("\n");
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

            // The progress bar shown by refreshNews is hidden here whatever the outcome.
            ProgressBar mProgressView = findViewById(R.id.progressBar1);
            if (mProgressView != null) {
                mProgressView.setVisibility(View.GONE);
            }

            // Clearing here also clears the adapter's list, since both share one object, so the
            // adapter is told at once, whatever the outcome below.
            newsItems.clear();
            newsAdapter.notifyDataSetChanged();

            if (!failed) {
                try {
                    // Each element must be an object with title, des, auth, link, imlink, date,
                    // prev and ID; a missing key throws JSONException.
                    JSONArray records = new JSONArray(response);
                    int count = records.length();

                    // An empty array writes no cache and changes no visibility, leaving the
                    // just-cleared list empty.
                    if (count > 0) {
                        newsTitles = new String[count];
                        newsDescriptions = new String[count];
                        newsAuthors = new String[count];
                        newsLinks = new String[count];
                        newsImageLinks = new String[count];
                        newsDates = new String[count];
                        previousIds = new int[count];
                        ids = new int[count];


                        JSONObject o;
                        boolean[] insert = new boolean[count];
                        int insertCount = 0;

                        for (int i = 0; i < count; i++) {
                            o = records.getJSONObject(i);
                            newsTitles[i] = o.getString("title");
                            newsDescriptions[i] = o.getString("des");
                            newsAuthors[i] = o.getString("auth");
                            newsLinks[i] = o.getString("link");
                            newsImageLinks[i] = o.getString("imlink");
                            // Dates become local dd-MMM text here, so the cache stores display
                            // text, not server time.
                            newsDates[i] = convertServerDate(o.getString("date"));
                            previousIds[i] = o.getInt("prev");
                            ids[i] = o.getInt("ID");

                            // Filter rule: an entry with prev 0 is kept for everyone. Any other
                            // prev value is kept only when the author equals the user's nickname,
                            // ignoring case, and the user can moderate. Example: for nickname Ann
                            // with canModerate true, a record by ann with prev 1 is kept; with
                            // canModerate false it is dropped.
                            if (previousIds[i] == 0) {
                                insert[i] = true;
                                insertCount++;
                            } else {
                                if (newsAuthors[i].equalsIgnoreCase(nickname) && canModerate) {
                                    insert[i] = true;
                                    insertCount++;
                                } else {
                                    insert[i] = false;
                                }
                            }
                        }

                        // Write cache file
                        try {
                            // Cache layout: the first line holds the write time in milliseconds
                            // and the second the kept count. Then comes one line per kept entry:
                            // id|title|description|author|link|image link|date|prev. Text fields
                            // are escaped so a bar or line break inside them cannot split a row.
                            // Example: id 7 with title A|B gives a row starting 7|A\pB|.
                            String cacheFileName = "cache_news" + languagePostfix + ".txt";
                            // MODE_PRIVATE replaces any earlier file for this postfix, so the
                            // cache holds only the latest download.
                            FileOutputStream outputStream = openFileOutput(cacheFileName, Context.MODE_PRIVATE);
                            OutputStreamWriter cacheFile = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
                            String line = Long.toString(System.currentTimeMillis()) + "\r\n";
                            cacheFile.write(line);
                            // The count written is insertCount, not count, so CacheLoadTask sizes
                            // its arrays to the rows that actually follow.
                            line = insertCount + "\r\n";
                            cacheFile.write(line);

                            for (int i = 0; i < count; i++) {
                                if (insert[i]) {
                                    line = ids[i] + "|" + escapeCacheField(newsTitles[i]) + "|" + escapeCacheField(newsDescriptions[i]) + "|" + escapeCacheField(newsAuthors[i]) + "|" +
                                           escapeCacheField(newsLinks[i]) + "|" + escapeCacheField(newsImageLinks[i]) + "|" + newsDates[i] + "|" + previousIds[i] + "\r\n";
                                    cacheFile.write(line);
                                }
                            }
                            cacheFile.flush();
                            cacheFile.close();
                        } catch (IOException e) {
                            if (e.getMessage() != null) {
                                Log.d("EQN", e.getMessage());
                            }
                        }

                        // maxId starts at the stored value and rises with each kept ID. Example:
                        // stored 40 with kept IDs 38 and 45 gives 45; kept IDs 12 and 30 leave 40.
                        int maxId = lastNewsId;

                        // newsTitles was sized to count, so this walks the same indexes as insert.
                        for (int i = 0; i < newsTitles.length; i++) {
                            if (insert[i]) {
                                NewsItem ni = new NewsItem();
                                ni.setId(ids[i]);
                                ni.setTitle(newsTitles[i]);
                                ni.setDescription(newsDescriptions[i]);
                                ni.setAuthor(newsAuthors[i]);
                                ni.setLink(newsLinks[i]);
                                ni.setImageLink(newsImageLinks[i]);
                                ni.setDate(newsDates[i]);
                                ni.setPrev(previousIds[i]);
                                ni.setDate(newsDates[i]);
                                newsAdapter.addItem(ni);

                                if (ids[i] > maxId) {
                                    maxId = ids[i];
                                }
                            }
                        }
                        newsAdapter.notifyDataSetChanged();

                        lastNewsId = maxId;
                        SharedPreferences sharedPref = getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
                        SharedPreferences.Editor ed = sharedPref.edit();
                        // Stored in the preference file named after MainActivity, the file
                        // onCreate reads it from.
                        ed.putInt("news_last_id" + languagePostfix, maxId);
                        ed.apply();

                        // Reached whenever the array had at least one record, even if the filter
                        // kept none, in which case the list is shown empty.
                        TextView noNews = findViewById(R.id.textView1);
                        noNews.setVisibility(View.GONE);

                        RecyclerView list = findViewById(R.id.newslist);
                        list.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException | ArrayIndexOutOfBoundsException e) {
                    TextView noNews = findViewById(R.id.textView1);
                    noNews.setVisibility(View.VISIBLE);

                    RecyclerView list = findViewById(R.id.newslist);
                    list.setVisibility(View.GONE);
                }
            } else {
                Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.manual_error), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    }

    /**
     * Rebuilds the list from the cache file without the network. doInBackground fills the shared
     * arrays, and onPostExecute, on the main thread, turns them into items. It returns nok when
     * the file cannot be opened or read, and the shown list then stays as it was.
     */
    class CacheLoadTask extends AsyncTask<Context, Integer, String> {
        @Override
        protected String doInBackground(Context... params) {
            try {
                String cacheFileName = "cache_news" + languagePostfix + ".txt";
                FileInputStream inputStream = openFileInput(cacheFileName);
                InputStreamReader cacheFile = new InputStreamReader(inputStream);
                BufferedReader reader = new BufferedReader(cacheFile);
                String line;

                // Skip first line
                reader.readLine();

                // How many entries?
                line = reader.readLine();
                // The first line, the write time, is needed only by loadNewsIfStale. The second
                // gives the row count that sizes every array.
                int count = Integer.parseInt(line);

                // Allocate arrays
                newsTitles = new String[count];
                newsDescriptions = new String[count];
                newsAuthors = new String[count];
                newsLinks = new String[count];
                newsImageLinks = new String[count];
                newsDates = new String[count];
                previousIds = new int[count];
                ids = new int[count];

                int i = 0;
                // Rows fill indexes from 0 in file order. The cache holds only rows that passed
                // the download filter, so no filtering is redone here.
                while ((line = reader.readLine()) != null) {
                    // Escaped fields hold no bare bar, so only separators split. String.split
                    // drops trailing empty parts, so a short row takes the defaults below for its
                    // missing fields.
                    String p[] = line.split("\\|");

                    if (p.length >= 1) {
                        ids[i] = Integer.parseInt(p[0]);
                    } else {
                        ids[i] = 0;
                    }
                    if (p.length >= 2) {
                        newsTitles[i] = unescapeCacheField(p[1]);
                    } else {
                        newsTitles[i] = "";
                    }
                    if (p.length >= 3) {
                        newsDescriptions[i] = unescapeCacheField(p[2]);
                    } else {
                        newsDescriptions[i] = "";
                    }
                    if (p.length >= 4) {
                        newsAuthors[i] = unescapeCacheField(p[3]);
                    } else {
                        newsAuthors[i] = "";
                    }
                    if (p.length >= 5) {
                        newsLinks[i] = unescapeCacheField(p[4]);
                    } else {
                        newsLinks[i] = "";
                    }
                    if (p.length >= 6) {
                        newsImageLinks[i] = unescapeCacheField(p[5]);
                    } else {
                        newsImageLinks[i] = "";
                    }
                    if (p.length >= 7) {
                        // Dates are stored unescaped, as they were already formatted for display.
                        newsDates[i] = p[6];
                    } else {
                        newsDates[i] = "";
                    }
                    if (p.length >= 8) {
                        previousIds[i] = Integer.parseInt(p[7]);
                    } else {
                        previousIds[i] = 0;
                    }

                    i += 1;
                }
                // Closing the reader also closes the file stream beneath it.
                cacheFile.close();

            } catch (IOException e) {
                return "nok";
            }

            return "ok";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // With nok nothing in the list changes; only the progress bar is hidden below.
            if (result.equalsIgnoreCase("ok")) {
                // A count of 0 in the file leaves zero-length arrays and shows the empty-state
                // text.
                if(newsTitles.length > 0) {
                    // Clearing the shared list also empties the adapter's data before the rebuild.
                    newsItems.clear();

                    for (int i = 0; i < newsTitles.length; i++) {
                        NewsItem ni = new NewsItem();
                        ni.setTitle(newsTitles[i]);
                        ni.setDescription(newsDescriptions[i]);
                        ni.setAuthor(newsAuthors[i]);
                        ni.setLink(newsLinks[i]);
                        ni.setImageLink(newsImageLinks[i]);
                        ni.setDate(newsDates[i]);
                        ni.setPrev(previousIds[i]);
                        ni.setId(ids[i]);

                        // onCreate creates the adapter before any load starts; these checks cover
                        // the case where it is absent.
                        if (newsAdapter != null) {
                            newsAdapter.addItem(ni);
                        }
                    }

                    if (newsAdapter != null) {
                        newsAdapter.notifyDataSetChanged();

                        TextView noNews = findViewById(R.id.textView1);
                        noNews.setVisibility(View.GONE);

                        RecyclerView list = findViewById(R.id.newslist);
                        list.setVisibility(View.VISIBLE);
                    }
                } else {
                    TextView noNews = findViewById(R.id.textView1);
                    noNews.setVisibility(View.VISIBLE);

                    RecyclerView list = findViewById(R.id.newslist);
                    list.setVisibility(View.GONE);
                }
            }

            ProgressBar mProgressView = findViewById(R.id.progressBar1);
            if (mProgressView != null) {
                mProgressView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks the server to delete one entry by its ID, sending the user's nick and ID with the
     * postfix. An ok reply shows a toast and reloads; any other reply or a network failure shows
     * the generic error.
     */
    class DeleteNewsTask extends AsyncTask<Context, Integer, String> {
        String lastLine = null;
        String response = "";
        boolean failed = true;

        /**
         * Taken from the item under the row at click time by NewsAdapter.deleteNews.
         */
        int newsId;

        private DeleteNewsTask(int newsId) {
            this.newsId = newsId;
        }

        @Override
        protected String doInBackground(Context... params) {
            final String encoding = "utf-8";
            String dataToString = null;
            HttpURLConnection urlConnection = null;

            try {
                Map<String, String> data = new HashMap<>();
                data.put("postfix", languagePostfix);
                data.put("nick", nickname);
                data.put("uID", userId);
                data.put("ID", Integer.toString(newsId));

                dataToString = FormEncoder.encode(data);

                URL url = new URL(getString(R.string.server_name) + "distquake_upload_news_delete.php");
                urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                urlConnection.setDoOutput(true);
                urlConnection.setConnectTimeout(10000);
                urlConnection.setReadTimeout(10000);
                urlConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded;charset=" + encoding);
                urlConnection.setRequestMethod("POST");
                urlConnection.setFixedLengthStreamingMode(dataToString.getBytes().length);

                PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
                out.print(dataToString);
                out.close();

                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                StringBuilder sb = new StringBuilder();

                while ((lastLine = reader.readLine()) != null) {
                    sb.append(lastLine);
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

            if (!failed) {
                // Compared exactly, after the reply lines were joined without separators.
                if(response.equals("ok")) {
                    Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.news_deleted), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                    refreshNews();
                } else {
                    Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.manual_error), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.manual_error), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    }

    /**
     * Same request shape and reply handling as DeleteNewsTask, sent to the publish script instead.
     */
    class PublishNewsTask extends AsyncTask<Context, Integer, String> {
        String lastLine = null;
        String response = "";
        boolean failed = true;

        int newsId;

        private PublishNewsTask(int id) {
            this.newsId = id;
        }

        @Override
        protected String doInBackground(Context... params) {
            final String encoding = "utf-8";
            String dataToString = null;
            HttpURLConnection urlConnection = null;

            try {
                Map<String, String> data = new HashMap<>();
                data.put("postfix", languagePostfix);
                data.put("nick", nickname);
                data.put("uID", userId);
                data.put("ID", Integer.toString(newsId));

                dataToString = FormEncoder.encode(data);

                URL url = new URL(getString(R.string.server_name) + "distquake_upload_news_publish.php");
                urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                urlConnection.setDoOutput(true);
                urlConnection.setConnectTimeout(10000);
                urlConnection.setReadTimeout(10000);
                urlConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded;charset=" + encoding);
                urlConnection.setRequestMethod("POST");
                urlConnection.setFixedLengthStreamingMode(dataToString.getBytes().length);

                PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
                out.print(dataToString);
                out.close();

                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                StringBuilder sb = new StringBuilder();

                while ((lastLine = reader.readLine()) != null) {
                    sb.append(lastLine);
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

            if (!failed) {
                if("ok".equals(response)){
                    Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.news_published), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                    refreshNews();
                } else {
                    Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.manual_error), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(getApplicationContext(),getString(R.string.manual_error), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    }

    /**
     * Binds NewsItem objects from the list it was given, the activity's newsItems, to rows of the
     * nlist layout. Changes reach it through addItem, or through a clear on the shared list
     * followed by notifyDataSetChanged.
     */
    private class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.NewsViewHolder> {
        private List<NewsItem> items;

        /**
         * Caches the row's views. Only the news area listens for taps here; the two buttons get
         * their listeners in onBindViewHolder.
         */
        protected class NewsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            TextView titleView;
            TextView descriptionView;
            TextView authorView;
            ImageView imageView;
            Button publishButton;
            Button deleteButton;
            LinearLayout newsLayout;
            LinearLayout buttonsLayout;

            private NewsViewHolder(View itemView) {
                super(itemView);

                titleView = itemView.findViewById(R.id.textView1);
                descriptionView = itemView.findViewById(R.id.textView2);
                authorView = itemView.findViewById(R.id.textView3);
                imageView = itemView.findViewById(R.id.imageView1);
                publishButton = itemView.findViewById(R.id.button_publish);
                deleteButton = itemView.findViewById(R.id.button_delete);
                buttonsLayout = itemView.findViewById(R.id.linearButtons);

                newsLayout = itemView.findViewById(R.id.linearNews);
                newsLayout.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // The position is looked up at tap time, so a recycled row opens the item it
                // currently shows.
                int itemNumber = getAdapterPosition();

                // Without a network the link is not opened and a toast is shown instead.
                if(isNetworkAvailable()) {
                    Intent intent = new Intent(NewsActivity.this, CoverageActivity.class);
                    // map_type 4 and the link are the extras; CoverageActivity shows the link for this
                    // screen.
                    intent.putExtra("com.solvono.distquakenoads.map_type", 4);
                    intent.putExtra("com.solvono.distquakenoads.url", items.get(itemNumber).getLink());
                    startActivity(intent);
                } else {
                    Toast toast = Toast.makeText(NewsActivity.this, getString(R.string.main_nointernet), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        }

        private NewsAdapter(List<NewsItem> items) {
            this.items = items;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public void onBindViewHolder(final NewsViewHolder holder, int i) {
            final Typeface robotoLight = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
            holder.titleView.setTypeface(robotoLight);
            holder.descriptionView.setTypeface(robotoLight);
            holder.authorView.setTypeface(robotoLight);

            Spanned title;
            Spanned description;

            // From API 24, Build.VERSION_CODES.N, fromHtml takes a mode flag; older versions use
            // the one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                title = Html.fromHtml(items.get(i).getTitle(), Html.FROM_HTML_MODE_LEGACY);
                description = Html.fromHtml(items.get(i).getDescription(), Html.FROM_HTML_MODE_LEGACY);
            } else {
                //noinspection deprecation
                title = Html.fromHtml(items.get(i).getTitle());
                //noinspection deprecation
                description = Html.fromHtml(items.get(i).getDescription());
            }

            // toString keeps the text but drops styling spans, so tags and entities end up as
            // plain characters. Example: Tom &amp; Jerry shows as Tom & Jerry.
            holder.titleView.setText(title.toString());
            holder.descriptionView.setText(description.toString());

            // The news_published_by format receives the author first and the local dd-MMM date
            // second.
            holder.authorView.setText(String.format(getString(R.string.news_published_by), items.get(i).author, items.get(i).date));

            // An empty image link hides the image view. Otherwise the bitmap is set when loading
            // succeeds, and a failed load leaves the view as it is.
            if(!items.get(i).getImageLink().equalsIgnoreCase("")) {
                // The request is tied to the application context rather than to this activity's
                // lifecycle.
                RequestBuilder<Bitmap> glideBuilder = Glide.with(getApplicationContext())
                        .asBitmap();
                glideBuilder.load(items.get(i).getImageLink());

                // Both callbacks return false, so Glide goes on with its own handling of the
                // target after the listener runs.
                glideBuilder.listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onResourceReady(final Bitmap bitmap, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        holder.imageView.setImageBitmap(bitmap);
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        return false;
                    }
                });

                // Loading into the view cancels the earlier request of a recycled row.
                glideBuilder.into(holder.imageView);
                holder.imageView.setVisibility(View.VISIBLE);
            } else {
                holder.imageView.setVisibility(View.GONE);
            }

            // Publish and delete buttons appear only on an entry whose prev is exactly 1 and whose
            // author equals the user's nickname, ignoring case. Example: for nickname Ann, prev 1
            // by ann shows them, while prev 0 or prev 2 hides them.
            if(items.get(i).getPrev() == 1 && items.get(i).getAuthor().equalsIgnoreCase(nickname)) {
                holder.buttonsLayout.setVisibility(View.VISIBLE);
            } else {
                holder.buttonsLayout.setVisibility(View.GONE);
            }

            // Listeners are set on every bind and find their item by adapter position when
            // clicked, so a reused row acts on its current item.
            holder.publishButton.setOnClickListener(v -> publishNews(holder, v));
            holder.deleteButton.setOnClickListener(v -> deleteNews(holder, v));

            LayerDrawable ld = (LayerDrawable) holder.newsLayout.getBackground();

            // mutate gives this view its own drawable state, so recolouring layer 1 does not reach
            // other rows sharing the same background. The cast needs layer 1 of the row background
            // to be a shape drawable.
            ld.getDrawable(1).mutate();
            final GradientDrawable gd = (GradientDrawable) ld.getDrawable(1);
            gd.setColor(Color.rgb(255,255,255));
        }

        /**
         * Starts PublishNewsTask for the entry at the holder's current position.
         */
        private void publishNews(final NewsViewHolder holder, View v) {
            int itemNumber = holder.getAdapterPosition();
            new PublishNewsTask(items.get(itemNumber).getId()).execute();
        }

        /**
         * Starts DeleteNewsTask for the entry at the holder's current position.
         */
        private void deleteNews(final NewsViewHolder holder, View v) {
            int itemNumber = holder.getAdapterPosition();
            new DeleteNewsTask(items.get(itemNumber).getId()).execute();
        }

        @Override
        public NewsAdapter.NewsViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.nlist, viewGroup, false);
            return new NewsViewHolder(v);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Each add also notifies the adapter, so a loop of adds triggers one notification per item
         * before the caller's own final call.
         */
        void addItem(NewsItem item) {
            items.add(item);
            notifyDataSetChanged();
        }
    }

    /**
     * Shows the progress bar and, when a network is available, starts a download; DownloadNewsTask
     * hides the bar when it ends. Offline, the bar is hidden again at once and the current list
     * stays.
     */
    private void refreshNews() {
        ProgressBar mProgressView = findViewById(R.id.progressBar1);
        mProgressView.setVisibility(View.VISIBLE);

        if(isNetworkAvailable()) {
            new DownloadNewsTask().execute(this);
        } else {
            Toast toast = Toast.makeText(NewsActivity.this, getString(R.string.main_nointernet), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            mProgressView.setVisibility(View.GONE);
        }
    }

    /**
     * Turns a server timestamp into local dd-MMM text. serverDateFormat has no zone set, so it
     * parses the text as local time; the gap between the server and local offsets then shifts it
     * to the real moment. Example: 12:00 at a server on UTC+1 seen from UTC-5 gives an offset of
     * 3600000 - (-18000000) = 21600000 ms, 6 h. So 12:00 local becomes 06:00 local, the same
     * instant. Null gives an empty string.
     */
    private String convertServerDate(String dd) {
        if (dd != null) {
            // If parsing fails, d stays at the current time, so the entry shows today's day and
            // month.
            Date d = new Date();
            try {
                d = serverDateFormat.parse(dd);
            } catch (ParseException e) {
                if (e.getMessage() != null) {
                    Log.d("EQN", e.getMessage());
                }
            }

            // Offsets are taken at that instant, so daylight saving on either side applies as of
            // the entry's own time.
            int offset = serverTimeZone.getOffset(d.getTime()) - localTimeZone.getOffset(d.getTime());
            Date out = new Date(d.getTime() - offset);
            calendar.setTime(out);
            return localDateFormat.format(out);
        } else {
            return "";
        }
    }

    /**
     * Keeps a cache field on its line and between its bars: a backslash is written as two, a bar
     * as backslash p, and the line breaks as backslash r and backslash n.
     */
    private static String escapeCacheField(String field) {
        // Backslashes are doubled first. Doing it later would double the backslashes just added
        // for bars and line breaks. Example: a|b\c becomes a\pb\\c.
        return field.replace("\\", "\\\\").replace("|", "\\p").replace("\r", "\\r").replace("\n", "\\n");
    }

    /**
     * Reverses escapeCacheField. A backslash before any other character stays as it is.
     */
    private static String unescapeCacheField(String field) {
        // Scans left to right, so a doubled backslash is consumed as one pair before its second
        // half can start an escape. Example: a\\pb gives a\pb, while a\pb gives a|b.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < field.length(); i++) {
            // The index maps each code character to its output: backslash, p, r and n give
            // backslash, bar, carriage return and line feed. A lone backslash at the end has no
            // next character and is copied.
            int escape = i + 1 < field.length() && field.charAt(i) == '\\' ? "\\prn".indexOf(field.charAt(i + 1)) : -1;
            if (escape >= 0) {
                i++;
            }
            sb.append(escape >= 0 ? "\\|\r\n".charAt(escape) : field.charAt(i));
        }
        return sb.toString();
    }

    /**
     * Returns true only when an active network exists and reports itself both connected and
     * available. A missing connectivity service or no active network gives false.
     */
    private boolean isNetworkAvailable() {
        boolean isAvailable = false;

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            boolean isNetworkAvailable = false;
            if (networkInfo != null) {
                if (networkInfo.isConnected()) {
                    isNetworkAvailable = true;
                }
                if (!networkInfo.isAvailable()) {
                    isNetworkAvailable = false;
                }
            }
            if (networkInfo != null) {
                isAvailable = isNetworkAvailable;
            }
        }

        return isAvailable;
    }

    /**
     * Turns on news notifications in the default preferences under both the general key and this
     * language's key.
     */
    private void enableNotifications(DialogInterface dialog, int id) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor prefEditor = mPrefs.edit();
        prefEditor.putBoolean("news_notify", true);
        prefEditor.putBoolean("news_notify" + languagePostfix, true);
        prefEditor.apply();
    }

    /**
     * Records in the MainActivity-named preferences that the prompt was declined for this
     * language, so onCreate does not ask again for it.
     */
    private void declineNotifications(DialogInterface dialog, int id) {
        SharedPreferences sharedPref = getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sharedPref.edit();
        ed.putBoolean("news_message" + languagePostfix, false);
        ed.apply();
    }

    /**
     * Copies the first item of the primary clip into the field, replacing its text; with no clip
     * the field keeps its text.
     */
    private void pasteClipboard(EditText edit, View v) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if(clipboard != null) {
            String newsLink;
            if (clipboard.hasPrimaryClip()) {
                android.content.ClipData clip = clipboard.getPrimaryClip();
                android.content.ClipData.Item item = clip.getItemAt(0);
                // coerceToText also gives text for a clip that holds a URI or an intent.
                newsLink = item.coerceToText(this).toString();
                edit.setText(newsLink);
            }
        }
    }

    /**
     * Sends the field's text as entered; the dialog closes by itself when its button is pressed.
     */
    private void uploadNews(EditText edit, DialogInterface dialog, int which) {
        new UploadNewsTask(edit.getText().toString()).execute();
    }

    /**
     * CacheLoadTask hides the bar shown here when it finishes.
     */
    private void loadCachedNews() {
        ProgressBar mProgressView = findViewById(R.id.progressBar1);
        mProgressView.setVisibility(View.VISIBLE);

        new CacheLoadTask().execute(NewsActivity.this);
    }

    /**
     * Chooses between network and cache from the cache file's first line, the time of the last
     * download. Online, it downloads when the cache is older than 60000 ms or missing. Offline, or
     * with a cache under a minute old, it shows the cache; with no readable cache and no network
     * it only shows a toast. Example: a cache written 30 s ago is shown even online, while one
     * written 90 s ago triggers a download.
     */
    private void loadNewsIfStale() {
        boolean downloadWeb = true;
        boolean anyCacheExists = false;

        String cacheFileName = "cache_news" + languagePostfix + ".txt";
        try {
            // A missing file throws FileNotFoundException, an IOException, so the outer catch
            // leaves downloadWeb true and anyCacheExists false.
            FileInputStream inputStream = openFileInput(cacheFileName);
            InputStreamReader cacheFile = new InputStreamReader(inputStream);
            BufferedReader reader = new BufferedReader(cacheFile);

            try {
                String line = reader.readLine();
                // An empty file counts as no cache.
                if (line != null) {
                    anyCacheExists = true;

                    long cacheTime = Long.parseLong(line);

                    long millis = System.currentTimeMillis();
                    if ((millis - cacheTime) < 60000) {
                        downloadWeb = false; // Do not re-download news if they have been downloaded in the last 60 seconds
                    }
                }
            } catch (IOException e) {
                if (e.getMessage() != null) {
                    Log.d("EQN", e.getMessage());
                }
            }

            cacheFile.close();
        } catch (IOException e) {
            if (e.getMessage() != null) {
                Log.d("EQN", e.getMessage());
            }
        }

        if(isNetworkAvailable() && downloadWeb) {
            refreshNews();
        } else if (anyCacheExists) {
            loadCachedNews();
        } else {
            Toast toast = Toast.makeText(NewsActivity.this, getString(R.string.main_nointernet), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.newslist);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        myToolbar.setTitleTextAppearance(getApplicationContext(), R.style.CodeFont);

        // Without extras the postfix becomes _ita, and nickname, user ID and canModerate keep
        // their defaults, null, null and false.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            languagePostfix = extras.getString("com.solvono.distquakenoads.news_postfix");
            canModerate = extras.getBoolean("com.solvono.distquakenoads.canbemoderator");
            nickname = extras.getString("com.solvono.distquakenoads.nick");
            userId = extras.getString("com.solvono.distquakenoads.uID");
        } else {
            languagePostfix = "_ita";
        }

        // Each listed postfix sets its own logo and title, and an unlisted one leaves the toolbar
        // as the layout defines it. The two leading spaces and the start margin of 5 set the title
        // apart from the logo.
        if (languagePostfix != null) {
            if (languagePostfix.equalsIgnoreCase("_ita")) {
                myToolbar.setLogo(R.drawable.flag096);
                getSupportActionBar().setTitle("  " + getString(R.string.chat_news_ita));
                myToolbar.setTitleMarginStart(5);
            }
            if (languagePostfix.equalsIgnoreCase("_es")) {
                getSupportActionBar().setTitle("  " + getString(R.string.chat_news_es));
                myToolbar.setLogo(R.drawable.flag186);
                myToolbar.setTitleMarginStart(5);
            }
            if (languagePostfix.equalsIgnoreCase("_eng")) {
                myToolbar.setLogo(R.drawable.flag213);
                getSupportActionBar().setTitle("  " + getString(R.string.chat_news_eng));
                myToolbar.setTitleMarginStart(5);
            }
            if (languagePostfix.equalsIgnoreCase("_fr")) {
                myToolbar.setLogo(R.drawable.flag069);
                getSupportActionBar().setTitle("  " + getString(R.string.chat_news_fr));
                myToolbar.setTitleMarginStart(5);
            }
            if (languagePostfix.equalsIgnoreCase("_el")) {
                myToolbar.setLogo(R.drawable.flag077);
                getSupportActionBar().setTitle("  " + getString(R.string.chat_news_el));
                myToolbar.setTitleMarginStart(5);
            }
            if (languagePostfix.equalsIgnoreCase("_tr")) {
                myToolbar.setLogo(R.drawable.flag204);
                getSupportActionBar().setTitle("  " + getString(R.string.chat_news_tr));
                myToolbar.setTitleMarginStart(5);
            }
            if (languagePostfix.equalsIgnoreCase("_in")) {
                myToolbar.setLogo(R.drawable.flag155);
                getSupportActionBar().setTitle("  " + getString(R.string.chat_news_in));
                myToolbar.setTitleMarginStart(5);
            }
            if (languagePostfix.equalsIgnoreCase("_tag")) {
                getSupportActionBar().setTitle("  " + getString(R.string.chat_news_tag));
                myToolbar.setLogo(R.drawable.flag155);
                myToolbar.setTitleMarginStart(5);
            }
            if (languagePostfix.equalsIgnoreCase("_jp")) {
                getSupportActionBar().setTitle("  " + getString(R.string.chat_news_jp));
                myToolbar.setLogo(R.drawable.flag098);
                myToolbar.setTitleMarginStart(5);
            }
            if (languagePostfix.equalsIgnoreCase("_pt")) {
                getSupportActionBar().setTitle("  " + getString(R.string.chat_news_pt));
                myToolbar.setLogo(R.drawable.flag158);
                myToolbar.setTitleMarginStart(5);
            }

        }

        // Set before loadNewsIfStale runs at the end, because a download calls convertServerDate.
        serverTimeZone = TimeZone.getTimeZone("Europe/Paris");
        localTimeZone = TimeZone.getDefault();
        // Both formats use the device locale, so the month abbreviation in dd-MMM follows the
        // phone's language.
        serverDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        localDateFormat = new SimpleDateFormat("dd-MMM", Locale.getDefault());
        calendar = GregorianCalendar.getInstance();

        // Created before the adapter and passed to it, making it the one list that both read.
        newsItems = new ArrayList<>();
        newsItems.clear();
        newsAdapter = new NewsAdapter(newsItems);

        RecyclerView list = findViewById(R.id.newslist);
        list.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        list.setItemAnimator(new DefaultItemAnimator());
        list.setAdapter(newsAdapter);

        final Typeface robotoThin = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Thin.ttf");
        TextView noNews = findViewById(R.id.textView1);
        noNews.setTypeface(robotoThin);

        SharedPreferences sharedPref = getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        // Read before the first download, which raises it from this starting value.
        lastNewsId = sharedPref.getInt("news_last_id" + languagePostfix, 0);

        // The prompt appears only while it has not been declined for this language and this
        // language's notifications are off.
        if (sharedPref.getBoolean("news_message" + languagePostfix, true)) {
            SharedPreferences fPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            boolean enabled = fPrefs.getBoolean("news_notify" + languagePostfix, false);

            if (!enabled) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.news_enable_notification));
                builder.setCancelable(true);
                // The negative slot carries the enable label and action, and the positive slot the
                // decline one. Cancelling by tapping outside runs neither.
                builder.setNegativeButton(
                        getString(R.string.news_enable),
                        (dialog, id) -> enableNotifications(dialog, id));
                builder.setPositiveButton(
                        getString(R.string.news_cancel),
                        (dialog, id) -> declineNotifications(dialog, id));

                AlertDialog alert = builder.create();
                alert.show();
            }
        }

        // Called last, so the fields, formats and adapter are ready before any task runs.
        loadNewsIfStale();
    }

    /**
     * Hides the progress bar when the activity leaves the screen; a running task is not cancelled
     * here.
     */
    @Override
    public void onStop() {
        super.onStop();

        ProgressBar mProgressView = findViewById(R.id.progressBar1);
        mProgressView.setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.news_menu, menu);

        // The first two items of news_menu are shown only to users who can moderate; their order
        // in the menu resource decides which items they are.
        if (canModerate) {
            menu.getItem(0).setVisible(true);
            menu.getItem(1).setVisible(true);
        } else {
            menu.getItem(0).setVisible(false);
            menu.getItem(1).setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh: {
                refreshNews();
                return true;
            }
            case R.id.menu_help: {
                Intent intent = new Intent().setClass(this, Help.class);
                intent.putExtra("com.solvono.distquakenoads.help_type", 8);
                startActivity(intent);
                return true;
            }
            // Builds the upload dialog around the news_upload layout. Its button pastes the
            // clipboard into the text field, the negative button submits the field's text, and the
            // positive one only closes the dialog.
            case R.id.menu_upload: {
                LayoutInflater factory = LayoutInflater.from(this);
                // Inflated with no parent, because the dialog becomes its parent through setView.
                @SuppressLint("InflateParams") final View textEntryView = factory.inflate(R.layout.news_upload, null);
                final EditText edit = textEntryView.findViewById(R.id.editText1);

                Button button = textEntryView.findViewById(R.id.button1);
                button.setOnClickListener(v -> pasteClipboard(edit, v));

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.news_upload_title));
                builder.setCancelable(true);
                builder.setNegativeButton(
                    getString(R.string.news_upload),
                    (dialog, id) -> uploadNews(edit, dialog, id));
                builder.setPositiveButton(
                    getString(R.string.status_cancel),
                    (dialog, which) -> { });

                AlertDialog alert = builder.create();
                // The spacing places 50 px left and right and 10 px above and below the custom
                // view.
                alert.setView(textEntryView, 50, 10, 50, 10);
                alert.show();

                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }
}
