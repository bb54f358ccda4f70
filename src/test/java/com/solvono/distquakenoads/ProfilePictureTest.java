/*
 * Drives ProfilePictureActivity against a local BackendServer for each test, with a signed-in user
 * and a linked nick in place before the activity is built. The pick test follows the whole chain:
 * button1 asks for a permission, a granted answer leads to an ACTION_PICK request, and a returned
 * 1024x768 JPEG must be shown, saved and uploaded at half size. The remove test clicks button2 and
 * checks the delete request the server received.
 */
package com.solvono.distquakenoads;

import static com.solvono.distquakenoads.NewsTest.toastIs;
import static com.solvono.distquakenoads.NewsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Base64;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ProfilePictureTest {

    private BackendServer server;
    private ProfilePictureActivity activity;

    @Before
    public void signInAndOpen() throws Exception {
        // A fresh server per test; it must run before the activity is built so that the activity's
        // requests reach it.
        server = BackendServer.start(BackendServer.PORT);
        // This uid must come back as the uID field of both uploads.
        FirebaseAuth.getInstance().updateCurrentUser(new FirebaseUser("uid-ann"));
        // commit() writes the nick synchronously, before the activity reads it at creation; "Ann"
        // must come back as the nick field of the upload.
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
                .putBoolean("nicklinked", true).putString("nick", "Ann").commit();
        activity = Robolectric.buildActivity(ProfilePictureActivity.class).setup().get();
    }

    @After
    public void signOutAndStop() {
        // Signing out keeps the user from leaking into other test classes that share the
        // FirebaseAuth instance.
        FirebaseAuth.getInstance().updateCurrentUser(null);
        server.stop();
    }

    @Test
    public void pickedImageIsScaledShownSavedAndUploaded() throws Exception {
        activity.findViewById(R.id.button1).performClick();
        // The click only records a permission request, and its request code must be 0 for the
        // callback below to match it.
        assertEquals(0, shadowOf(activity).getLastRequestedPermission().requestCode);
        // The test delivers the grant to the callback itself; the picker intent is started only
        // after that.
        activity.onRequestPermissionsResult(0, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        // A blank 1024x768 image written as a JPEG at quality 90 stands as the file the user
        // picked.
        File picked = new File(activity.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(1024, 768, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result is routed by the request code of the pick intent, and its data is a file: URI
        // to the written JPEG.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The received toast marks the end of processing, so the image checks below run only after
        // it.
        waitFor(() -> toastIs(activity, R.string.profile_picture_received));

        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageView1)).getDrawable()).getBitmap();
        // 1024x768 becomes 512x384, which is half of each side with the 4:3 shape kept.
        assertEquals(512, shown.getWidth());
        assertEquals(384, shown.getHeight());
        // The saved copy in the external storage root is also 512 wide.
        assertEquals(512, BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/user_picture.jpg").getWidth());
        Map<String, String> sent = server.received("distquake_upload_profile_picture2.php").get(0);
        assertEquals("Ann", sent.get("nick"));
        assertEquals("uid-ann", sent.get("uID"));
        // The MIME decoder accepts line breaks inside the Base64 text; the decoded JPEG is 384
        // high, so the upload carries the scaled image.
        byte[] jpeg = Base64.getMimeDecoder().decode(sent.get("picture"));
        assertEquals(384, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getHeight());
    }

    @Test
    public void removePostsTheDeleteAndShowsTheRemovedMessage() throws Exception {
        activity.findViewById(R.id.button2).performClick();
        waitFor(() -> toastIs(activity, R.string.profile_picture_removed));
        // get(0) throws if no delete request reached the server, so this also checks that exactly
        // the signed-in uid was posted.
        assertEquals("uid-ann", server.received("distquake_upload_profile_picture_delete.php").get(0).get("uID"));
    }
}
