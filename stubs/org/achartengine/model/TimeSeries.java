// Stand-in for achartengine's org.achartengine.model.TimeSeries: a series whose x values are dates (ms).
package org.achartengine.model;

import java.util.Date;

public class TimeSeries extends XYSeries {

    public TimeSeries(String title) {
        super(title);
    }

    public void add(Date x, double y) {
        add(x.getTime(), y);
    }
}
