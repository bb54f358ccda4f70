package com.solvono.distquakenoads;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

/** Test helper: a canvas that keeps the lines, texts and bitmaps drawn on it, with their colours and sizes. */
class RecordingCanvas extends Canvas {
    /** start x, start y, stop x, stop y and stroke width of each line */
    final List<float[]> lines = new ArrayList<>();
    final List<Integer> lineColors = new ArrayList<>();
    final List<String> texts = new ArrayList<>();
    final List<Integer> textColors = new ArrayList<>();
    final List<Float> textSizes = new ArrayList<>();
    final List<Bitmap> bitmaps = new ArrayList<>();

    RecordingCanvas() {
        super(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
    }

    @Override
    public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
        lines.add(new float[] { startX, startY, stopX, stopY, paint.getStrokeWidth() });
        lineColors.add(paint.getColor());
    }

    @Override
    public void drawText(String text, float x, float y, Paint paint) {
        texts.add(text);
        textColors.add(paint.getColor());
        textSizes.add(paint.getTextSize());
    }

    @Override
    public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
        bitmaps.add(bitmap);
    }
}
