package zennoren.cursorr.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;

import java.util.ArrayList;
import java.util.List;

import zennoren.cursorr.R;
import zennoren.cursorr.network.NetworkManager;

/**
 * This view turns touches into relative mouse moves, scroll deltas and button clicks sent through
 * NetworkManager. It can also draw a fading trail of the finger.
 */
public class Touchpad extends View implements
        GestureDetector.OnGestureListener,
        GestureDetector.OnDoubleTapListener {

    private GestureDetectorCompat mDetector;

    private boolean mGestureRecognition = false;
    private boolean mTouchpadTrail = false;
    private boolean mTouchpadEnabled = false;

    boolean scrollMode = false; //controls if a scroll function is enabled
    int motionTrailLength = 15; // controls how long the motion trail will be
    List<TrailPoint> positions = new ArrayList<TrailPoint>(); // arraylist to store previous mouse positions

    float startX = 0;
    boolean isTouchEnabled = false; // controls if the touch is active
    float mouseX = 0.0f; // X value
    float mouseY = 0.0f; // Y value

    // saves last position when mouse touch is released
    float stopMouseX = -1;
    float stopMouseY = -1;
    private Handler handler;
    /**
     * Float.MAX_VALUE means no previous point, so the first move or scroll after a reset sends a
     * delta of 0,0.
     */
    private float mLastMoveX = Float.MAX_VALUE;
    private float mLastMoveY = Float.MAX_VALUE;
    private boolean mTouchAnimation;
    private Runnable trailRedrawRunnable;

    /**
     * Colours are resolved once per instance, during construction.
     */
    private final int mouseTouchpadBg = getResources().getColor(R.color.mouseTouchpadBg);
    private final int mouseTouchpadScrollThumb = getResources().getColor(R.color.mouseTouchpadScrollThumb);
    private final int mouseTouchpadScrollInactive = getResources().getColor(R.color.mouseTouchpadScrollInactive);
    private final int mouseTouchpadScrollActive = getResources().getColor(R.color.mouseTouchpadScrollActive);
    private final int mouseTouchpadTouchBr = getResources().getColor(R.color.mouseTouchpadTouchBr);


    public Touchpad(Context context) {
        this(context, null);
    }

    public Touchpad(Context context, AttributeSet attrs) {
        super(context, attrs);

        mDetector = new GestureDetectorCompat(context, this);
        // Set the gesture detector as the double tap
        // listener.
        mDetector.setOnDoubleTapListener(this);
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) {
        // A double tap is sent as two separate left clicks.
        sendMouseButtonData("left");
        sendMouseButtonData("left");
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        sendMouseButtonData("left");
        return true;
    }

    /**
     * Each send runs on a new thread so network I/O stays off the main thread. Separate sends are
     * not ordered relative to one another.
     */
    private void sendMouseButtonData(String data) {
        Thread thread = new Thread(() -> {
            if (NetworkManager.sConnectionAlive) {
                NetworkManager.mClientIOThread.sendData("Mouse_Button", data);
            }
        });
        thread.start();
    }

    public void setGestureRecognition(boolean option) {
        mGestureRecognition = option;
    }

    public void setTouchpadTrail(boolean option) {
        mTouchpadTrail = option;
        handler.removeCallbacks(trailRedrawRunnable); // so that one redraw loop runs at most
        if (option) {
            mTouchAnimation = true;
            // While mTouchAnimation is true, this reposts itself on the main looper every 10 ms.
            // It stops after setTouchpadTrail(false) or detach.
            trailRedrawRunnable = new Runnable() {
                @Override
                public void run() {
                    // Invalidating the view updates its graphics

                    if (mTouchpadEnabled) { // only refresh while the touchpad is enabled
                        invalidate();
                    }

                    if (mTouchAnimation) {
                        handler.postDelayed(this, 10);
                    }
                }
            };
            trailRedrawRunnable.run();
        } else {
            mTouchAnimation = false;
        }
    }

    public void setTouchpadEnabled(boolean option){
        mTouchpadEnabled = option;
    }

    /**
     * val is the trail point's age fraction in 0..1. For example, index 6 of 15 gives val 0.4,
     * radius 20 and alpha 0.2 (51 of 255). The current point always gets radius 50 and alpha 255.
     */
    private void drawCircle(Canvas canvas, float x, float y, float val, boolean last) {
        Paint paint = new Paint();
        float alpha = 1f;

        // the current position is drawn fully opaque at full size,
        // trail points fade with their age
        if (last) {
            val = 1f;
        } else {
            alpha = val / 2.0f;
        }
        paint.setColor(mouseTouchpadScrollActive);
        paint.setAlpha((int) (255 * alpha));
        paint.setStrokeWidth(2);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawCircle(x, y, val * 50, paint);
    }

    /**
     * The list holds at most motionTrailLength entries, and the oldest entry is dropped first.
     */
    public void storeLastPosition(int x, int y) {
        positions.add(new TrailPoint(x, y));

        //keep the positions list shorter than X values
        if (positions.size() > motionTrailLength) {
            positions.remove(0);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Set the background color
        setBackgroundColor(mouseTouchpadBg);

        //get the dimensions of the canvas
        int left = getPaddingLeft();
        int right = getPaddingRight();
        int xAxis = getWidth() - left - right;
        int yAxis = getHeight();

        Paint paint = new Paint();

        //change paint color based on whether or not the scroll function is in use
        if (scrollMode) {
            paint.setColor(mouseTouchpadScrollActive);
            paint.setStrokeWidth(2);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
        } else {
            paint.setColor(mouseTouchpadScrollInactive);
        }

        //if the mouse is in use, draw the mouse
        if (isTouchEnabled) {
            if (scrollMode) { // draw a rounded box as scroll bar
                // The bar spans mouseY-50 to mouseY+100, which is 150 px. It is clamped to
                // 24..yAxis-24. For example, with yAxis 800 and mouseY 10 the top would be -40, so
                // the bar is drawn at 24..174.
                float scrollBarTopY = mouseY - 50; // upper scroll bar bound
                float scrollBarBotY = mouseY + 100; // bottom scroll bar bound
                float scrollMinYBound = 24f; // lowest point on touchpad view box
                float scrollMaxYBound = yAxis - 24f; // highest point on touchpad view box

                // if scroll bar is outside view box draw it at the box edge
                if (scrollBarTopY < scrollMinYBound) {
                    scrollBarTopY = scrollMinYBound;
                    scrollBarBotY = scrollMinYBound + 150;
                } else if (scrollBarBotY > scrollMaxYBound) {
                    scrollBarTopY = scrollMaxYBound - 150;
                    scrollBarBotY = scrollMaxYBound;
                }

                canvas.drawRoundRect(new RectF(xAxis - 25, scrollBarTopY, xAxis + 25, scrollBarBotY), 26, 26, paint);
            } else { // otherwise, draw the normal mouse with a trail

                // The trail point is stored from onDraw, so the trail grows once per frame. With
                // the 10 ms refresh, points are added even while the finger is still.
                if (mTouchpadEnabled) {
                    if (mTouchpadTrail) {
                        for (int i = 0; i < positions.size(); i++) {
                            // The point where the finger was released is skipped, so only the
                            // current position is drawn there at full size.
                            if (stopMouseX != -1 && positions.get(i).x == (int) stopMouseX
                                    && stopMouseY != -1 && positions.get(i).y == (int) stopMouseY) {
                                // don't draw circle, if it's last pos when mouse not pressed
                                continue;
                            }
                            drawCircle(canvas, positions.get(i).x, positions.get(i).y, ((float) i / positions.size()), false);
                        }

                        //if the mouse isn't being held, also draw in its last position
                        if (stopMouseX == -1 && stopMouseY == -1) {
                            drawCircle(canvas, (int) mouseX, (int) mouseY, 0, true);
                        }

                        //store this position for the next iteration
                        storeLastPosition((int) mouseX, (int) mouseY);
                    }

                    //final mouse position draw
                    drawCircle(canvas, (int) mouseX, (int) mouseY, 0, true);
                }
            }
        }

        //draw the outter border of the scroll bar
        paint.setAlpha(80);
        // The scroll track outline is drawn on every frame at alpha 80, whether or not a touch is
        // active.
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRoundRect(new RectF(xAxis - 18, 24, xAxis + 18, yAxis - 24), 18, 18, paint);
    }

    /**
     * Starts a new touch.
     */
    private void touchStart(float x, float y) {
        stopMouseX = -1;
        stopMouseY = -1;
        isTouchEnabled = true;

        startX = x;
        mouseX = x;
        mouseY = y;

        //remove this if you don't want to clear previous touch trail
        positions.clear();

        //calculate the boundaries of the scroll bar
        int left = getPaddingLeft();
        int right = getPaddingRight();
        int xAxis = getWidth() - left - right;
        int yAxis = getHeight();

        //if the mouse is in scroll bar location, enter scroll mode
        if (findPoint(xAxis - 50, 24, getWidth(), yAxis - 24, x, y)) {
            scrollMode = true;
        }
    }

    /**
     * Updates the current touch position.
     */
    private void touchMove(float x, float y) {
        mouseX = x;
        mouseY = y;
    }

    /**
     * Ends the touch after being released.
     */
    private void touchUp(float x, float y) {
        stopMouseX = x;
        stopMouseY = y;
        isTouchEnabled = false;
        scrollMode = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        // The detector sees every event before the switch, so taps and double taps are recognised
        // independently of move and scroll handling.
        this.mDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // This must run before any move so the first delta is measured from the touch-down
                // point.
                onSingleClick(event, true);
                touchStart(x, y);
                invalidate();
                break;

            case MotionEvent.ACTION_MOVE:

                touchMove(x, y);
                invalidate();

                // A scroll started in the strip sends inverted deltas. A scroll with two or more
                // fingers, allowed only when gesture recognition is on, sends them unchanged. getX
                // and getY use the first pointer.
                if (scrollMode) {
                    onScroll(event, true);
                } else {
                    if (event.getPointerCount() >= 2 && mGestureRecognition) {
                        onScroll(event, false);
                    } else {
                        onMove(event);
                    }
                }
                break;

            case MotionEvent.ACTION_CANCEL: // ends the touch (and scroll mode) as a release does
            case MotionEvent.ACTION_UP:
                onSingleClick(event, false);
                touchUp(x, y);
                invalidate();

                break;
        }
        return true;
    }

    private void send2dMouseData(int x, int y) {
        Thread thread = new Thread(() -> {
            if (NetworkManager.sConnectionAlive) {
                NetworkManager.mClientIOThread.send2dMouseData(x, y);
            }
        });
        thread.start();
    }

    private void sendScrollData(int x, int y) {
        Thread thread = new Thread(() -> {
            if (NetworkManager.sConnectionAlive) {
                NetworkManager.mClientIOThread.sendScrollData(x, y);
            }
        });
        thread.start();
    }

    private void onMove(MotionEvent event) {
        // The baseline is not updated while the touchpad is disabled, so the first move after
        // enabling is measured from the last point seen.
        if (!mTouchpadEnabled) {
            return;
        }

        float newX = event.getX();
        float newY = event.getY();
        int moveX = 0;
        int moveY = 0;
        if (mLastMoveX != Float.MAX_VALUE && mLastMoveY != Float.MAX_VALUE) {
            // Deltas are truncated to int per event, so sub-pixel motion is lost. For example, 0.7
            // px becomes 0.
            moveX = (int) (newX - mLastMoveX);
            moveY = (int) (newY - mLastMoveY);
        }

        send2dMouseData(moveX, moveY);

        mLastMoveX = newX;
        mLastMoveY = newY;
    }

    private void onScroll(MotionEvent event, boolean invert) {
        float newX = event.getX();
        float newY = event.getY();
        int moveX = 0;
        int moveY = 0;
        if (mLastMoveX != Float.MAX_VALUE && mLastMoveY != Float.MAX_VALUE) {
            // The cast happens before the sign flip, so -2.6 becomes -2 and then 2 when inverted.
            moveY = (int) (newY - mLastMoveY) * (invert ? -1 : 1);
            moveX = (int) (newX - mLastMoveX) * (invert ? -1 : 1);
        }

        sendScrollData(moveX, moveY);

        mLastMoveX = newX;
        mLastMoveY = newY;
    }

    private void onSingleClick(MotionEvent event, boolean down) {
        // Only touch-down resets the baseline. Touch-up leaves it unchanged.
        if (down) {
            mLastMoveX = event.getX();
            mLastMoveY = event.getY();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // This ends the self-reposting trail loop so it does not keep running after the view is
        // gone.
        mTouchAnimation = false;
    }

    class TrailPoint {
        public int x; // x coordinate
        public int y; // y coordinate

        public TrailPoint(int x, int y) {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * The bounds are strict, so a point on an edge is treated as outside.
     */
    boolean findPoint(float x1, float y1, float x2, float y2, float x, float y) {
        // by checking if the point is in the rectangle
        if (x > x1 && x < x2 && y > y1 && y < y2)
            return true;
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent event) {
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return true;
    }

}
