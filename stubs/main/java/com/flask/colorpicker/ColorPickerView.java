// Replacement, written for this project, of the colour picker library's ColorPickerView: a colour
// wheel of dots, hue round it and saturation out from the centre in `density` rings; a touch picks
// the dot under it.
package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {

    /** Only the flower wheel (rings of dots) is drawn. */
    public enum WHEEL_TYPE { FLOWER }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int density = 10;
    private int color = Color.WHITE;
    private OnColorChangedListener changedListener;
    private OnColorSelectedListener selectedListener;

    public ColorPickerView(Context context) {
        super(context);
    }

    public void setDensity(int density) {
        this.density = Math.max(2, density);
        invalidate();
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        changedListener = listener;
    }

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        selectedListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int side = MeasureSpec.getSize(widthMeasureSpec);
        if (side == 0) side = (int) (300 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(side, side);
    }

    private float radius() {
        return Math.min(getWidth(), getHeight()) / 2f * 0.9f;
    }

    private static int sectors(int ring) {
        return Math.max(1, 6 * ring);
    }

    private int colorOf(int ring, int sector) {
        float hue = 360f * sector / sectors(ring);
        return Color.HSVToColor(new float[]{hue, ring / (float) (density - 1), 1f});
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = radius();
        float dot = radius / (density - 1) / 2f;
        canvas.drawColor(Color.DKGRAY);
        for (int ring = 0; ring < density; ring++) {
            float distance = radius * ring / (density - 1);
            for (int sector = 0; sector < sectors(ring); sector++) {
                double angle = 2 * Math.PI * sector / sectors(ring);
                paint.setColor(colorOf(ring, sector));
                canvas.drawCircle(getWidth() / 2f + (float) (distance * Math.cos(angle)),
                        getHeight() / 2f - (float) (distance * Math.sin(angle)), dot, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float dx = event.getX() - getWidth() / 2f;
        float dy = getHeight() / 2f - event.getY();
        int ring = Math.round(Math.min(1f, (float) Math.hypot(dx, dy) / radius()) * (density - 1));
        double angle = (Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360;
        int sector = (int) Math.round(angle / 360 * sectors(ring)) % sectors(ring);
        int picked = colorOf(ring, sector);
        if (picked != color) {
            color = picked;
            invalidate();
            if (changedListener != null) changedListener.onColorChanged(color);
        }
        if (event.getAction() == MotionEvent.ACTION_UP && selectedListener != null) {
            selectedListener.onColorSelected(color);
        }
        return true;
    }
}
