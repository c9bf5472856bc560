/*
 * Turns touches into an ordered list of distinct cells and draws the path, the pending segment to
 * the finger and the nine dots. Each gesture starts on ACTION_DOWN by clearing mPattern; MOVE
 * events feed every historical and current sample through cellAt and addCell, and ACTION_UP adds
 * the last point and hands a copy to the listener. cellSize, centerX and centerY serve both hit
 * testing and drawing, so dots and their touch areas line up, and onMeasure keeps the view square.
 */
package com.zendevo.tiyu20.lockpattern;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zendevo.tiyu20.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 3x3 手势视图：把手指划过的点按顺序记成 0..8（行*3+列），手指抬起时交给监听者
 */
public class LockPatternView extends View {

    public interface OnPatternListener {
        void onPatternDetected(List<Integer> pattern);
    }

    /**
     * Cells in the order they were reached, with no repeats; cleared at the start of each gesture
     * and on cancel.
     */
    private final List<Integer> mPattern = new ArrayList<Integer>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnPatternListener mListener;
    /**
     * Last touch position, used by onDraw for the line from the last cell to the finger.
     */
    private float mTouchX;
    private float mTouchY;
    /**
     * True from DOWN until UP or CANCEL; only then is the trailing line to the finger drawn.
     */
    private boolean mDrawing;

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        mListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the smaller offered size so the 3x3 grid fits and the cells stay square.
        int size = Math.min(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
        setMeasuredDimension(size, size);
    }

    private float cellSize() {
        return Math.min(getWidth(), getHeight()) / 3f;
    }

    private float centerX(int cell) {
        // Column is cell % 3 and row cell / 3; in a 300-pixel view cell 5 is centred at (250,
        // 150).
        return (cell % 3 + 0.5f) * cellSize();
    }

    private float centerY(int cell) {
        return (cell / 3 + 0.5f) * cellSize();
    }

    /** 触点所在的点（在圆内），没有则 -1 */
    private int cellAt(float x, float y) {
        float size = cellSize();
        int col = (int) (x / size);
        int row = (int) (y / size);
        if (col < 0 || col > 2 || row < 0 || row > 2) {
            return -1;
        }
        int cell = row * 3 + col;
        float dx = x - centerX(cell);
        float dy = y - centerY(cell);
        // A touch counts only within a third of the cell size from the centre; in a 300-pixel
        // view, (110, 110) lies in cell 4 but about 57 pixels from (150, 150), beyond the radius
        // of 33, so it returns -1.
        float radius = size / 3f;
        return dx * dx + dy * dy <= radius * radius ? cell : -1;
    }

    private void addCell(int cell) {
        // Ignores misses and cells already used, so each cell appears at most once in a pattern.
        if (cell < 0 || mPattern.contains(cell)) {
            return;
        }
        if (!mPattern.isEmpty()) {
            // 跳过中间点时（同一行、列或对角线），中间点也算划过
            int last = mPattern.get(mPattern.size() - 1);
            int rowSum = last / 3 + cell / 3;
            int colSum = last % 3 + cell % 3;
            // Both sums even means the cells are two steps apart on a row, column or diagonal;
            // from 0 to 8 both sums are 2, so middle cell 4 is added first, while from 0 to 5 the
            // row sum is 1 and nothing is inserted.
            if (rowSum % 2 == 0 && colSum % 2 == 0) {
                int middle = rowSum / 2 * 3 + colSum / 2;
                if (!mPattern.contains(middle)) {
                    mPattern.add(middle);
                }
            }
        }
        mPattern.add(cell);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mTouchX = event.getX();
        mTouchY = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mPattern.clear();
                mDrawing = true;
                addCell(cellAt(mTouchX, mTouchY));
                break;
            case MotionEvent.ACTION_MOVE:
                // Historical samples are handled too, so a fast swipe through a cell between two
                // events still registers it.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    addCell(cellAt(event.getHistoricalX(i), event.getHistoricalY(i)));
                }
                addCell(cellAt(mTouchX, mTouchY));
                break;
            case MotionEvent.ACTION_UP:
                addCell(cellAt(mTouchX, mTouchY));
                mDrawing = false;
                if (!mPattern.isEmpty() && mListener != null) {
                    // The listener gets a copy, so the next ACTION_DOWN clearing mPattern does not
                    // change a pattern it kept.
                    mListener.onPatternDetected(new ArrayList<Integer>(mPattern));
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                mDrawing = false;
                mPattern.clear();
                break;
            default:
                break;
        }
        // Redraws after every event so the trailing line follows the finger.
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = cellSize();
        mPaint.setStrokeWidth(size / 20f);
        mPaint.setColor(getResources().getColor(R.color.gesture_line));
        // Segments join consecutive cells; a one-cell pattern draws none.
        for (int i = 1; i < mPattern.size(); i++) {
            int a = mPattern.get(i - 1);
            int b = mPattern.get(i);
            canvas.drawLine(centerX(a), centerY(a), centerX(b), centerY(b), mPaint);
        }
        if (mDrawing && !mPattern.isEmpty()) {
            int last = mPattern.get(mPattern.size() - 1);
            canvas.drawLine(centerX(last), centerY(last), mTouchX, mTouchY, mPaint);
        }
        // Dots are drawn after the lines so they cover the line ends; cells in the pattern get the
        // selected colour.
        for (int cell = 0; cell < 9; cell++) {
            mPaint.setColor(getResources().getColor(mPattern.contains(cell)
                    ? R.color.gesture_point_selected : R.color.gesture_point));
            canvas.drawCircle(centerX(cell), centerY(cell), size / 6f, mPaint);
        }
    }
}
