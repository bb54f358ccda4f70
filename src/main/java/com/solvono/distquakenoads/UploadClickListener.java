package com.solvono.distquakenoads;

import android.view.View;

/**
 * The profile picture's upload button: asks for the storage permission, whose grant opens the
 * image picker (ProfilePictureActivity.onRequestPermissionsResult).
 */
public class UploadClickListener implements View.OnClickListener {

    private final ProfilePictureActivity activity;

    public UploadClickListener(ProfilePictureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.requestStoragePermission();
    }
}
