package com.solvono.distquakenoads;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

/**
 * Font size spinner of the swarm graphics dialog: position i is size 10 + 2 * i (10 to 34). The
 * pick is stored at once; DismissListener applies it to the charts.
 */
public class FontSizeListener implements AdapterView.OnItemSelectedListener {

    private final SwarmActivity activity;

    public FontSizeListener(SwarmActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        activity.fontSize = 10 + 2 * position;
        activity.getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE).edit()
                .putInt("font_size_swarm", activity.fontSize).apply();
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}
