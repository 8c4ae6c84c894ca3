/*
 * Draws a circle split into eight 45° wedges by four diameters turned 22.5° from vertical, and
 * fills one selected wedge with a highlight colour. Touch-down inside the circle picks a wedge
 * only when the view is selectable. onDraw caches the view's width and height, and handleTouch
 * uses those cached values for its centre. Touch results are therefore only correct after at least
 * one draw.
 */
package com.veldavik.opsmobile.parking.common;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.veldavik.opsmobile.parking.R;

import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.pow;
import static java.lang.Math.sin;
import static java.lang.Math.toDegrees;
import static java.lang.Math.toRadians;

public class TireStemSelectView extends View implements View.OnTouchListener {

    private static final String TAG = "TireStemSelectView";
    private static final int DEFAULT_CIRCLE_FILL_COLOR = 0xFF000000;
    private static final int DEFAULT_LINE_COLOR = 0xFFFFFFFF;
    /**
     * The colour carries its own alpha byte, and setColor after setAlpha in init replaces the 255
     * alpha, so the highlight is slightly translucent over the lines.
     */
    private static final int DEFAULT_SECTOR_SELECT_COLOR = 0xDDFFAA00;
    private Paint circlePaint;
    private Paint linePaint;
    private Paint sectorPaint;
    /**
     * The default radius is used as raw pixels, not dp, when the layout gives attributes but no
     * tire_radius.
     */
    private static final float DEFAULT_RADIUS = 200;
    private float radius = DEFAULT_RADIUS;
    private int width;
    private int height;
    /**
     * 0 means no wedge is selected; valid selections are 1 to 8.
     */
    private int selectedSector;
    private static final float DEFAULT_LINE_STROKE = 5;
    private boolean selectable;
    /**
     * Wedges are 45° wide, and their edges sit 22.5° off the axes, so each wedge is centred on an
     * axis or a diagonal.
     */
    private static final float SECTOR_ANGLE = 22.5f;
    private static final float PARTITION_ANGLE = 45f;
    public static final int SECTOR_1 = 1;
    public static final int SECTOR_2 = 2;
    public static final int SECTOR_3 = 3;
    public static final int SECTOR_4 = 4;
    public static final int SECTOR_5 = 5;
    public static final int SECTOR_6 = 6;
    public static final int SECTOR_7 = 7;
    public static final int SECTOR_8 = 8;


    public TireStemSelectView(Context context) {
        super(context);
        init(null);
    }

    public TireStemSelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public TireStemSelectView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public TireStemSelectView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    private void init(AttributeSet attrs) {

        if (attrs != null) {
            // Index 0 in the returned array is tire_radius. getDimension converts it to pixels,
            // falling back to DEFAULT_RADIUS when it is absent.
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, new int[]{R.attr.tire_radius, R.attr.background});
            radius = typedArray.getDimension(0, DEFAULT_RADIUS);
            typedArray.recycle();
        } else {

            // If no radius is set in the layout xml, this code should set the internal radius to be 80% of the screen width.
            DisplayMetrics displayMetrics = new DisplayMetrics();
            // When created from code, the context must be an Activity, or this cast throws
            // ClassCastException.
            Activity activity = (Activity) getContext();
            activity.getWindowManager()
                    .getDefaultDisplay()
                    .getMetrics(displayMetrics);

            // Makes the diameter 80% of screen width. For example, 1080 px wide gives a 432 px
            // radius.
            radius = (float)((displayMetrics.widthPixels * 0.80)/2);
        }

        circlePaint = new Paint();
        circlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        circlePaint.setAlpha(255);
        circlePaint.setAntiAlias(true);
        circlePaint.setColor(DEFAULT_CIRCLE_FILL_COLOR);

        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(DEFAULT_LINE_STROKE);
        linePaint.setAlpha(255);
        linePaint.setAntiAlias(true);
        linePaint.setColor(DEFAULT_LINE_COLOR);

        sectorPaint = new Paint();
        sectorPaint.setStyle(Paint.Style.FILL);
        sectorPaint.setAlpha(255);
        sectorPaint.setAntiAlias(true);
        sectorPaint.setColor(DEFAULT_SECTOR_SELECT_COLOR);

        // selectable is still false here, so a new view starts with its touch listener cleared
        // until setSelectable(true) is called.
        setSelectable(selectable);
    }

    /**
     * Values are not range-checked. Anything below 1 or above 8 is stored but draws no highlight.
     */
    public void setSector(int sector) {
        selectedSector = sector;
        invalidate();
    }

    public int getSelectedSector() { return selectedSector; }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
        if (this.selectable) {
            setOnTouchListener(this);
        } else {
            setOnTouchListener(null);
        }
    }

    public boolean isSelectable() { return this.selectable; }

    public void setLineStroke(float stroke) {
        linePaint.setStrokeWidth(stroke);
        invalidate();
    }

    public void setCircleFillColor(int color) {
        circlePaint.setColor(color);
        invalidate();
    }

    public void setLineColor(int color) {
        linePaint.setColor(color);
        invalidate();
    }

    public void setSectorSelectColor(int color) {
        sectorPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The cast binds to radius before the multiply, so a 200.7 px radius gives 400 px, plus
        // padding. For example, with 10 px padding each side the desired size is 420.
        int width = (int) radius * 2 + getPaddingLeft() + getPaddingRight();
        int height = (int) radius * 2 + getPaddingBottom() + getPaddingTop();

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthAllowed = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightAllowed = MeasureSpec.getSize(heightMeasureSpec);

        // EXACTLY takes the parent's size, and AT_MOST caps the desired size. For example, 420
        // desired under AT_MOST 300 becomes 300. UNSPECIFIED keeps the desired size.
        if (widthMode == MeasureSpec.EXACTLY) {
            width = widthAllowed;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            width = Math.min(width, widthAllowed);
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            height = heightAllowed;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            height = Math.min(height, heightAllowed);
        }

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // These cached sizes are reused by the draw helpers and by handleTouch.
        width = getWidth();
        height = getHeight();
        drawCircle(canvas);
        drawLines(canvas);
        drawSector(canvas);
    }

    private void drawCircle(Canvas canvas) {
        // The same circle is drawn twice: first filled, then outlined with the line paint.
        canvas.drawCircle(width / 2, height / 2, radius, circlePaint);
        canvas.drawCircle(width / 2, height / 2, radius, linePaint);
    }

    private void drawLines(Canvas canvas) {
        float lineLength = radius;

        float centerX = width / 2f;
        float centerY = height / 2f;

        float startX;
        float endX;
        float startY;
        float endY;

        // Eight passes each draw a full diameter through the centre. Angles are measured clockwise
        // from the top (sin for x, minus cos for y), so passes 180° apart, such as 22.5 and 202.5,
        // trace the same line.
        for (float i = SECTOR_ANGLE; i < 360; i += PARTITION_ANGLE) {
            float angle = (float) toRadians(i);
            startX = centerX + (float) (lineLength * sin(angle));
            startY = centerY - (float) (lineLength * cos(angle));
            endX = centerX - (float) (lineLength * sin(angle));
            endY = centerY + (float) (lineLength * cos(angle));
            canvas.drawLine(startX, startY, endX, endY, linePaint);
        }
    }

    private void drawSector(Canvas canvas) {

        // Nothing is highlighted until a sector is selected.
        if (selectedSector < 1) return;

        float centerX = width / 2f;
        float centerY = height / 2f;
        RectF rectF = new RectF();
        rectF.set(centerX-radius, centerY-radius, centerX+radius, centerY+radius);


        switch (selectedSector) {
            case 1:
                // Canvas arcs start at 3 o'clock and run clockwise. Here 360 − 135 + 22.5 = 247.5,
                // sweeping to 292.5, which is centred on 270, the top. useCenter true fills a
                // wedge rather than a ring segment.
                canvas.drawArc(rectF, (360-PARTITION_ANGLE-PARTITION_ANGLE-PARTITION_ANGLE) + SECTOR_ANGLE, PARTITION_ANGLE, true, sectorPaint);
                break;
            case 2:
                canvas.drawArc(rectF, (360-PARTITION_ANGLE-PARTITION_ANGLE) + SECTOR_ANGLE, PARTITION_ANGLE, true, sectorPaint);
                break;
            case 3:
                canvas.drawArc(rectF, -PARTITION_ANGLE + SECTOR_ANGLE, PARTITION_ANGLE, true, sectorPaint);
                break;
            case 4:
                canvas.drawArc(rectF, SECTOR_ANGLE, PARTITION_ANGLE, true, sectorPaint);
                break;
            case 5:
                canvas.drawArc(rectF, PARTITION_ANGLE + SECTOR_ANGLE, PARTITION_ANGLE, true, sectorPaint);
                break;
            case 6:
                canvas.drawArc(rectF, PARTITION_ANGLE + PARTITION_ANGLE + SECTOR_ANGLE, PARTITION_ANGLE, true, sectorPaint);
                break;
            case 7:
                canvas.drawArc(rectF, PARTITION_ANGLE + PARTITION_ANGLE + PARTITION_ANGLE + SECTOR_ANGLE, PARTITION_ANGLE, true, sectorPaint);
                break;
            case 8:
                canvas.drawArc(rectF, PARTITION_ANGLE + PARTITION_ANGLE + PARTITION_ANGLE + PARTITION_ANGLE + SECTOR_ANGLE, PARTITION_ANGLE, true, sectorPaint);
                break;
        }
    }

    private boolean isPointInsideCircle(float circleX, float circleY, float radius, float x, float y) {
        if (pow((x - circleX), 2) + pow((y - circleY), 2) < pow(radius, 2))
            return true;
        return false;
    }

    // Sectors are numbered clockwise, starting with sector 1 at the top.
    private void calculateSector(double angle) {
        // The angle is in [0, 360), with 0 pointing right and growing clockwise, using the same
        // ranges as drawSector. Sector 3 wraps across 0. An angle exactly on an edge, such as
        // 22.5, matches no branch, so the previous selection stays but the view still redraws.
        if (angle > (360-PARTITION_ANGLE-PARTITION_ANGLE-PARTITION_ANGLE) + SECTOR_ANGLE && angle < (360-PARTITION_ANGLE-PARTITION_ANGLE) + SECTOR_ANGLE) {
            selectedSector = SECTOR_1;
        } else if (angle > (360-PARTITION_ANGLE-PARTITION_ANGLE) + SECTOR_ANGLE && angle < (360-PARTITION_ANGLE) + SECTOR_ANGLE) {
            selectedSector = SECTOR_2;
        } else if (angle > (360-PARTITION_ANGLE) + SECTOR_ANGLE || angle < SECTOR_ANGLE) {
            selectedSector = SECTOR_3;
        } else if (angle > SECTOR_ANGLE && angle < PARTITION_ANGLE + SECTOR_ANGLE) {
            selectedSector = SECTOR_4;
        } else if (angle > PARTITION_ANGLE + SECTOR_ANGLE && angle < PARTITION_ANGLE + PARTITION_ANGLE + SECTOR_ANGLE) {
            selectedSector = SECTOR_5;
        } else if (angle > PARTITION_ANGLE + PARTITION_ANGLE + SECTOR_ANGLE && angle < PARTITION_ANGLE + PARTITION_ANGLE + PARTITION_ANGLE + SECTOR_ANGLE) {
            selectedSector = SECTOR_6;
        } else if (angle > PARTITION_ANGLE + PARTITION_ANGLE + PARTITION_ANGLE + SECTOR_ANGLE && angle < PARTITION_ANGLE + PARTITION_ANGLE + PARTITION_ANGLE + PARTITION_ANGLE + SECTOR_ANGLE) {
            selectedSector = SECTOR_7;
        } else if (angle > PARTITION_ANGLE + PARTITION_ANGLE + PARTITION_ANGLE + PARTITION_ANGLE + SECTOR_ANGLE && angle < PARTITION_ANGLE + PARTITION_ANGLE + PARTITION_ANGLE + PARTITION_ANGLE + PARTITION_ANGLE + SECTOR_ANGLE) {
            selectedSector = SECTOR_8;
        }
        invalidate();
    }

    private void handleTouch(float x, float y) {

        float centerX = width / 2;
        float centerY = height / 2;

        // atan2 gives −180 to 180, and adding 360 then taking the remainder maps that to [0, 360).
        // For example, a touch straight above the centre gives −90, which becomes 270, which is
        // sector 1.
        double angle = atan2(y - centerY, x - centerX);
        angle = toDegrees(angle);
        angle += 360;
        angle %= 360;
        // Only touches strictly inside the circle change the selection; a point exactly on the rim
        // is ignored.
        if (isPointInsideCircle(width / 2, height / 2, radius, x, y))
            calculateSector(angle);



    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Only the first finger's down event selects. Returning true for every event keeps the
        // rest of the gesture here, so dragging does not change the wedge.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            handleTouch(event.getX(), event.getY());
            return true;
        }
        return true;
    }
}
