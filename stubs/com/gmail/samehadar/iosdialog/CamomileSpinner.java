// Stand-in for the iOS-style dialog library's CamomileSpinner (com.gmail.samehadar.iosdialog),
// written for this project because the Maven registry does not serve it.
package com.gmail.samehadar.iosdialog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** A twelve-spoke activity indicator; start() spins it, stop() halts it. */
public class CamomileSpinner extends View {

    private static final int SPOKES = 12;
    private static final long FRAME_MS = 80;
    private static final int DEFAULT_SIZE_DP = 40;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            head = (head + 1) % SPOKES;
            invalidate();
            scheduleTick();
        }
    };
    private boolean running;
    private int head;

    /**
     * The colour is fixed to gray and no spinner attributes are read from the layout, unlike the
     * library, which takes its spinner colour from XML.
     */
    public CamomileSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.GRAY);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void start() {
        running = true;
        scheduleTick();
    }

    public void stop() {
        running = false;
        removeCallbacks(tick);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (DEFAULT_SIZE_DP * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy);
        paint.setStrokeWidth(radius * 0.16f);
        float inner = radius * 0.45f;
        float outer = radius - paint.getStrokeWidth() / 2f;
        for (int i = 0; i < SPOKES; i++) {
            // The head spoke is solid; those behind it fade out.
            int behind = (head - i + SPOKES) % SPOKES;
            paint.setAlpha(running ? 255 - behind * 200 / SPOKES : 90);
            canvas.save();
            canvas.rotate(i * 360f / SPOKES, cx, cy);
            canvas.drawLine(cx, cy - inner, cx, cy - outer, paint);
            canvas.restore();
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        scheduleTick();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        scheduleTick();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(tick);
        super.onDetachedFromWindow();
    }

    /** Animates only while running and on screen, so a hidden spinner posts nothing. */
    private void scheduleTick() {
        removeCallbacks(tick);
        if (running && isAttachedToWindow() && isShown()) {
            postDelayed(tick, FRAME_MS);
        }
    }
}
