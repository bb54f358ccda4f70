package com.solvono.distquakenoads;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The help screen: shows the help text of the topic given by the help_type extra (8 = news).
 */
public class Help extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);

        TextView helpText = findViewById(R.id.textView1);
        int helpType = getIntent().getIntExtra("com.solvono.distquakenoads.help_type", 0);
        if (helpType == 8) {
            helpText.setText(R.string.help_news);
        }
    }
}
