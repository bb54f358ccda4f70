/*
 * Lets the signed-in user choose a profile photo, shows it, keeps a local JPEG copy and sends it
 * to the app's server, with a second background task that asks the server to delete it. Granting
 * the storage permission (request code 0) opens the gallery picker. The picked image comes back
 * through onActivityResult, is shrunk so neither side exceeds 512 pixels, and is stored in
 * pictureBitmap. UploadPictureTask then reads that field off the main thread. The nick and uid are
 * read once in onCreate and shared by both tasks as form fields. The saved file lets onCreate show
 * the last picture on later visits.
 */
package com.solvono.distquakenoads;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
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
 * Implements the permission callback so the result of requestStoragePermission is delivered to
 * onRequestPermissionsResult below.
 */
public class ProfilePictureActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback
{

    /**
     * Holds the downscaled picked image; UploadPictureTask compresses this field again, so it must
     * be set before that task runs.
     */
    private Bitmap pictureBitmap;
    ImageView pictureView;
    /**
     * Request code passed to the picker and matched in onActivityResult; it must differ from the
     * permission request code 0.
     */
    private final int requestPickPhoto = 1;
    private String userNick, userId;

    public ProfilePictureActivity()
    {
    }
    final void requestStoragePermission()
    {
        // Request code 0 is what onRequestPermissionsResult switches on to open the picker.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Results for other request codes, or a cancelled pick, are ignored here.
        if (requestCode == requestPickPhoto && resultCode == Activity.RESULT_OK)
        {
            try
            {
                Uri uriImage = data.getData();
                if (uriImage == null) return;
                InputStream pickedStream = getContentResolver().openInputStream(uriImage);
                Bitmap bitmap = BitmapFactory.decodeStream(pickedStream);
                pickedStream.close();
                if (bitmap == null) return;

                // Doubles keep the ratio exact; e.g. 2000x1000 gives resizeFactor 2000/512 =
                // 3.90625, so the target is 512x256, and 600x800 gives 800/512 = 1.5625, so
                // 384x512.
                double dheight = bitmap.getHeight();
                double dwidth = bitmap.getWidth();

                double resizeFactor = 1.0;
                // Images with both sides at most 512 keep factor 1.0 and are never enlarged,
                // though scaleBitmap still copies them.
                if (dheight > 512 || dwidth > 512)
                {
                    double maxSide = 512;
                    if (dwidth > dheight) {resizeFactor = dwidth / maxSide;}
                    else {resizeFactor = dheight / maxSide;}
                }

                int iwidth = (int)(Math.round(dwidth/resizeFactor));
                int iheight = (int)(Math.round(dheight/resizeFactor));

                pictureBitmap = scaleBitmap(bitmap, iwidth, iheight);
                if (pictureBitmap == null) return;
                pictureView.setImageBitmap(pictureBitmap);

                // Same path that onCreate decodes, so the next visit shows this picture.
                String filePath = Environment.getExternalStorageDirectory().toString() + "/user_picture.jpg";
                File targetFile = new File(filePath);
                // A failed save is caught here on its own, so the upload below still starts.
                try (FileOutputStream out = new FileOutputStream(targetFile)) {
                    pictureBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    out.flush();
                }
                catch (IOException e) {e.printStackTrace();}

                // Started only after pictureBitmap is set, since the task reads that field.
                UploadPictureTask uploadPictureTask = new UploadPictureTask();
                uploadPictureTask.execute(this);

            }
            catch (IOException | OutOfMemoryError e) {e.printStackTrace();}
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_picture_card);

        // Both values are read once here; the background tasks send whatever was current when the
        // activity was created.
        userNick = getUserNick();
        userId = getUserUid();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setLogo(R.drawable.distquake_app_pro_small);
        toolbar.setTitleTextAppearance(getApplicationContext(), R.style.CodeFont);

        Typeface rob = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");

        TextView pictureTitle = (TextView) findViewById(R.id.TextView01);
        pictureTitle.setTypeface(rob);

        Button upload = (Button) findViewById(R.id.button1);
        upload.setTypeface(rob);
        upload.setOnClickListener(new UploadClickListener(this));

        Button remove = (Button) findViewById(R.id.button2);
        remove.setTypeface(rob);
        remove.setOnClickListener(new RemoveClickListener(this));

        pictureView = (ImageView) findViewById(R.id.imageView1);
        // Without the permission the saved file is not read and the view keeps its layout default.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            String filePath = Environment.getExternalStorageDirectory().toString() + "/user_picture.jpg";
            Bitmap bitmap = BitmapFactory.decodeFile(filePath);
            if (bitmap != null) pictureView.setImageBitmap(bitmap);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {
        switch(requestCode)
        {
            case 0:
                // A denial, or an empty grantResults array from a cancelled request, ends here
                // without opening the picker.
                if (!(grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) break;
                Intent photoIntent = new Intent(Intent.ACTION_PICK);
                photoIntent.setType("image/*");
                startActivityForResult(photoIntent, requestPickPhoto);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Expects the card background to be a LayerDrawable whose layer 1 is a GradientDrawable;
        // any other drawable makes these casts throw.
        LinearLayout ll = (LinearLayout)findViewById(R.id.cardPicture);
        LayerDrawable ld = (LayerDrawable) ll.getBackground();
        GradientDrawable gd = (GradientDrawable) ld.getDrawable(1);
        gd.setColor(Color.rgb(255, 255, 255));
    }

    public String getUserNick() //get previously stored user nick
    {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        if (auth.getCurrentUser() != null)
        {
            String name = MainActivity.class.getSimpleName();
            // Opens the preferences file named after MainActivity's simple class name, so this
            // reads the values stored there.
            SharedPreferences settings = getSharedPreferences(name, Context.MODE_PRIVATE);
            boolean isLinked = settings.getBoolean("nicklinked", false);
            // The stored nick is returned only when a user is signed in and the "nicklinked" flag
            // is true; otherwise the empty string is sent to the server.
            if (isLinked) return settings.getString("nick", "");
        }
        return ""; //no nickname present
    }

    public String getUserUid() //get the id of the signed-in user
    {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        String uid = "";
        if (auth != null)
        {
            FirebaseUser u = auth.getCurrentUser();
            // With no signed-in user the empty string is returned and sent as the uID field.
            if (u != null) uid = u.getUid();
        }
        return uid;
    }

    /**
     * Returns false when there is no connectivity service or no active network; otherwise true
     * only if the active network reports both connected and available.
     */
    public boolean isNetworkAvailable()
    {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        if(connectivityManager != null)
        {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            boolean isAvailable = true;
            if(activeNetworkInfo != null)
            {
                isAvailable = activeNetworkInfo.isConnected();
                if(!activeNetworkInfo.isAvailable()) isAvailable = false;
            }
            if(activeNetworkInfo != null) return isAvailable;
        }
        return false; // no usable connection
    }

    /**
     * Draws the source onto a new ARGB_8888 bitmap of exactly newWidth x newHeight, stretching
     * each axis independently, with bitmap filtering for smoother resampling.
     */
    public Bitmap scaleBitmap (Bitmap bitmap, int newWidth, int newHeight)
    {
        Bitmap scaledBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);

        float scaleX = newWidth/(float)bitmap.getWidth();
        float scaleY = newHeight/(float)bitmap.getHeight();
        float pivotX = newWidth/2f;
        float pivotY = newHeight/2f;

        Matrix scaleMatrix = new Matrix();
        // Scales about the destination centre; e.g. a 1024-wide source into 512 gives pivot 256
        // and scale 0.5.
        scaleMatrix.setScale(scaleX, scaleY, pivotX, pivotY);

        Canvas canvas = new Canvas(scaledBitmap);
        canvas.setMatrix(scaleMatrix);
        // Offsets the source so its centre sits on the pivot: in the example left = 256 - 512 =
        // -256, which the matrix maps to 256 + 0.5*(-512) = 0, and the right edge 768 maps to 512.
        canvas.drawBitmap(bitmap, (float)(pivotX - bitmap.getWidth()/2.0), (float)(pivotY - bitmap.getHeight()/2.0), new Paint(Paint.FILTER_BITMAP_FLAG));

        return scaledBitmap;
    }

    protected class UploadPictureTask extends AsyncTask<Context, Integer, String> //uploads the profile picture in background
    {
        //0 = success, 1 = general error
        int resultCode;
        /**
         * Sends nick, uid and the Base64 JPEG as a form POST to the server named in
         * R.string.server_name and records the outcome in resultCode for onPostExecute.
         */
        @Override
        protected String doInBackground(Context... contexts)
        {
            //compression on-fly
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            pictureBitmap.compress(Bitmap.CompressFormat.JPEG, 90, byteArrayOutputStream);
            // The JPEG is re-encoded from the in-memory bitmap rather than read back from the
            // saved file, so the upload does not depend on that save succeeding.
            String encodedImage = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);

            Map<String,String> data = new HashMap<String,String>();
            data.put("nick", userNick);
            data.put("uID", userId);
            data.put("picture", encodedImage);
            // FormEncoder.encode builds the request body from the map; its byte length must match
            // what the PrintWriter writes, since the stream mode below is fixed-length.
            String params = FormEncoder.encode(data);

            HttpURLConnection client = null;
            String commandName = "distquake_upload_profile_picture2.php";

            String result = "ko";
            try
            {
                URL url = new URL(getString (R.string.server_name) + commandName);
                client = (HttpURLConnection) url.openConnection();
                client.setDoOutput(true);
                // Connect and read each time out after 10 seconds; a timeout is an IOException and
                // leaves result as "ko".
                client.setConnectTimeout(10000);
                client.setReadTimeout(10000);
                client.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
                client.setRequestMethod("POST");
                client.setFixedLengthStreamingMode(params.getBytes().length);

                PrintWriter out = new PrintWriter(client.getOutputStream());
                out.print(params);
                out.close();

                InputStream in = new BufferedInputStream(client.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                StringBuilder sb = new StringBuilder();
                String line;
                // Each line gets a trailing newline, so a one-line reply of exactly "ok" becomes
                // "ok\n".
                while ((line = reader.readLine()) != null) {sb.append(line).append("\n");}
                in.close();

                result = sb.toString();
            }
            catch(IOException e) {}
            finally
            {
                if (client != null) client.disconnect();
            }

            // Any other reply, including extra lines, an HTTP error or a caught IOException,
            // counts as failure.
            if (result.equals("ok\n")) //server confirmed
                resultCode = 0;
            else
                resultCode = 1;

            // The returned string is not used by onPostExecute; the outcome travels through
            // resultCode.
            return ("COMPLETE!");
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            // Runs on the main thread, so showing toasts here is allowed.
            if (resultCode == 0)
            {
                Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.profile_picture_received), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
            if (resultCode == 1)
            {
                Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.manual_error), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }

        }
    }

    /**
     * Mirrors UploadPictureTask against a delete endpoint, sending only nick and uid, with the
     * same "ok\n" success rule and result toasts.
     */
    protected class DeletePictureTask extends AsyncTask<Context, Integer, String> //removes the profile picture from the server in background
    {
        //0 = success, 1 = general error
        int resultCode;
        @Override
        protected String doInBackground(Context... contexts)
        {
            Map<String,String> data = new HashMap<String,String>();
            data.put("nick", userNick);
            data.put("uID", userId);
            // The same fixed-length rule applies: the body length declared below must equal the
            // bytes written.
            String params = FormEncoder.encode(data);

            HttpURLConnection client = null;
            String commandName = "distquake_upload_profile_picture_delete.php";

            String result = "ko";
            try
            {
                URL url = new URL(getString (R.string.server_name) + commandName);
                client = (HttpURLConnection) url.openConnection();
                client.setDoOutput(true);
                client.setConnectTimeout(10000);
                client.setReadTimeout(10000);
                client.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
                client.setRequestMethod("POST");
                client.setFixedLengthStreamingMode(params.getBytes().length);

                PrintWriter out = new PrintWriter(client.getOutputStream());
                out.print(params);
                out.close();

                InputStream in = new BufferedInputStream(client.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {sb.append(line).append("\n");}
                in.close();

                result = sb.toString();
            }
            catch(IOException e) {}
            finally
            {
                if (client != null) client.disconnect();
            }

            // Success needs the server's reply to be exactly the single line "ok".
            if (result.equals("ok\n")) //server confirmed
                resultCode = 0;
            else
                resultCode = 1;

            return ("COMPLETE!");
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            // Shows the removed-picture message on success; any failure shows the general
            // manual_error text.
            if (resultCode == 0)
            {
                Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.profile_picture_removed), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
            if (resultCode == 1)
            {
                Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.manual_error), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }

        }
    }
}
