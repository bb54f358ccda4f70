// Stand-in for achartengine's org.achartengine.GraphicalView: no chart engine, only a view that
// draws each series of its dataset as lines, in its renderer's colour and width, inside the
// renderer's margins, with the renderer's x text labels under the plot.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class GraphicalView extends View {
    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
    }

    /**
     * Calls invalidate directly, so it has to run on the UI thread; achartengine's repaint posts
     * the invalidate through a handler, so it can be called from any thread.
     */
    public void repaint() {
        invalidate();
    }

    /**
     * Draws only each series' lines and the x text labels, with no axes, grid, legend, titles,
     * point markers or numeric labels, all of which achartengine draws.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        int[] margins = renderer.getMargins();
        float left = margins[1], top = margins[0];
        float right = getWidth() - margins[3], bottom = getHeight() - margins[2];
        canvas.drawColor(renderer.getMarginsColor());
        if (renderer.isApplyBackgroundColor()) {
            paint.setColor(renderer.getBackgroundColor());
            canvas.drawRect(left, top, right, bottom, paint);
        }
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            XYSeries series = dataset.getSeriesAt(s);
            for (int i = 0; i < series.getItemCount(); i++) {
                minX = Math.min(minX, series.getX(i));
                maxX = Math.max(maxX, series.getX(i));
                minY = Math.min(minY, series.getY(i));
                maxY = Math.max(maxY, series.getY(i));
            }
        }
        if (renderer.isMinYSet()) {
            minY = renderer.getYAxisMin();
        }
        double spanX = maxX > minX ? maxX - minX : 1, spanY = maxY > minY ? maxY - minY : 1;
        for (int s = 0; s < dataset.getSeriesCount() && s < renderer.getSeriesRendererCount(); s++) {
            XYSeries series = dataset.getSeriesAt(s);
            XYSeriesRenderer style = renderer.getSeriesRendererAt(s);
            paint.setColor(style.getColor());
            paint.setStrokeWidth(style.getLineWidth());
            for (int i = 1; i < series.getItemCount(); i++) {
                canvas.drawLine(left + (float) ((series.getX(i - 1) - minX) / spanX) * (right - left),
                        bottom - (float) ((series.getY(i - 1) - minY) / spanY) * (bottom - top),
                        left + (float) ((series.getX(i) - minX) / spanX) * (right - left),
                        bottom - (float) ((series.getY(i) - minY) / spanY) * (bottom - top), paint);
            }
        }
        paint.setColor(renderer.getXLabelsColor());
        paint.setTextSize(renderer.getLabelsTextSize());
        paint.setTextAlign(Paint.Align.CENTER);
        for (Double x : renderer.getXTextLabelLocations()) {
            canvas.drawText(renderer.getXTextLabel(x), left + (float) ((x - minX) / spanX) * (right - left),
                    bottom + renderer.getLabelsTextSize(), paint);
        }
    }
}
