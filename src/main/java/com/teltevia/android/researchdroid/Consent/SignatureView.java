package com.teltevia.android.researchdroid.Consent;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A pad the user signs on with a finger. The strokes are drawn in onDraw on a white ground, so
 * the drawing cache holds the signature.
 */
public class SignatureView extends View {

    private final Path path = new Path();
    private final Paint paint = new Paint();
    private boolean empty = true;

    public SignatureView(Context context) {
        super(context);
        init();
    }

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(5f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps the enclosing scroll view from taking the stroke.
                getParent().requestDisallowInterceptTouchEvent(true);
                path.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                path.lineTo(x, y);
                empty = false;
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }

    /**
     * True until a stroke is drawn, and again after clear().
     */
    public boolean is_empty() {
        return empty;
    }

    public void clear() {
        path.reset();
        empty = true;
        invalidate();
    }
}
