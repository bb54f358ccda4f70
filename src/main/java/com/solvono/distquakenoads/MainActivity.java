package com.solvono.distquakenoads;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The app's start. Its class name also names the preferences file that every part shares.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
