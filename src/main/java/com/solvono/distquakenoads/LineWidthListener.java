package com.solvono.distquakenoads;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

/**
 * Line width spinner of the swarm graphics dialog: position 0 to 3 is width 1 to 4. The pick is
 * stored at once; DismissListener applies it to the charts.
 */
public class LineWidthListener implements AdapterView.OnItemSelectedListener {

    private final SwarmActivity activity;

    public LineWidthListener(SwarmActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        activity.lineWidth = position + 1;
        activity.getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE).edit()
                .putInt("line_width_swarm", activity.lineWidth).apply();
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}
