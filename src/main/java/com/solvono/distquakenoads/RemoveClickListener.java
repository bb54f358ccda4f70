package com.solvono.distquakenoads;

import android.view.View;

/**
 * The profile picture's remove button: asks the server to delete the picture when online.
 */
public class RemoveClickListener implements View.OnClickListener {

    private final ProfilePictureActivity activity;

    public RemoveClickListener(ProfilePictureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.isNetworkAvailable()) {
            activity.new DeletePictureTask().execute(activity);
        }
    }
}
