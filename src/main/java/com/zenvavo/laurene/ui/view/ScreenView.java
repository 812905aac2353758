/*
 * Paints the calculator core's display text and annunciator line, read from CalcCore on every
 * draw. Touches go through a GestureDetector and become the four TouchEvent callbacks. The view
 * keeps no copy of the value, so a changed value shows only after the view is invalidated;
 * setIsCopying does this itself for the highlight. Gestures are dropped while no TouchEvent is
 * set.
 */
package com.zenvavo.laurene.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.zenvavo.laurene.calccore.CalcCore;

/**
 * Draws the calculator core's display and reports the gestures made on it.
 */
public class ScreenView extends View {

    public interface TouchEvent {
        void leftSwipe();
        void rightSwipe();
        void doubleTap();
        void longPress();
    }

    private final Paint _textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint _annunciatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The unshrunk size of the value, which is 28 sp in pixels: for example 56 with a
     * scaledDensity of 2.
     */
    private final float _textSize;
    private final GestureDetector _gestureDetector;
    private TouchEvent _touchEvent;
    private boolean _isCopying;

    public ScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);

        _textPaint.setColor(Color.BLACK);
        _textPaint.setTextAlign(Paint.Align.RIGHT);
        _textSize = 28 * getResources().getDisplayMetrics().scaledDensity;
        _annunciatorPaint.setColor(Color.DKGRAY);
        _annunciatorPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        _gestureDetector = new GestureDetector(context, new GestureListener());
    }

    public void setTouchEvent(TouchEvent touchEvent) {
        _touchEvent = touchEvent;
    }

    /**
     * Marks the shown value as copied: it is drawn highlighted until this is reset.
     */
    public void setIsCopying(boolean isCopying) {
        // Redraws only when the flag really changes.
        if (_isCopying != isCopying) {
            _isCopying = isCopying;
            invalidate();
        }
    }

    /**
     * The text that the screen shows now.
     */
    public String getText() {
        return CalcCore.getDisplayText();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawColor(_isCopying ? Color.rgb(255, 230, 140) : Color.rgb(220, 232, 214));

        // The value, shrunk to fit the width.
        String text = getText();
        float right = getWidth() - getPaddingRight() - 8;
        float available = right - getPaddingLeft() - 8;
        // Reset on every draw, so a shrink made for a long value does not stick to a shorter one.
        _textPaint.setTextSize(_textSize);
        float width = _textPaint.measureText(text);
        // Scales the size by available/width so the text just fits: a base of 56, a width of 700
        // and room for 500 give 40. The available > 0 check skips this before the view has a
        // usable width.
        if (width > available && available > 0) {
            _textPaint.setTextSize(_textSize * available / width);
        }
        // Puts the baseline half the text size below the middle: a height of 100 and a size of 40
        // put it at 70.
        float y = (getHeight() + _textPaint.getTextSize()) / 2;
        canvas.drawText(text, right, y, _textPaint);

        // The annunciators (Conv, M, Rcl/Stor, pending operation), small, at the top left.
        canvas.drawText(CalcCore.getAnnunciatorText(), getPaddingLeft() + 8, getPaddingTop() + _annunciatorPaint.getTextSize() + 4, _annunciatorPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return _gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Claiming the down event keeps the rest of the gesture coming to this view, which the
            // detector needs to see double taps, long presses and flings.
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (_touchEvent != null) {
                _touchEvent.doubleTap();
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (_touchEvent != null) {
                _touchEvent.longPress();
            }
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Mostly vertical flings, and flings with no start event, are not consumed. The
            // direction comes from the start and end positions, not from the sign of the velocity.
            if (_touchEvent == null || e1 == null || Math.abs(velocityX) < Math.abs(velocityY)) {
                return false;
            }
            if (e2.getX() > e1.getX()) {
                _touchEvent.rightSwipe();
            } else {
                _touchEvent.leftSwipe();
            }
            return true;
        }
    }
}
