// Stand-in for the NavigationTabStrip library (com.gigamole, not served): a row of tab titles (from
// android:entries) with a strip under the active one; a tap on a tab selects it and tells the listener.
// It does not animate and is joined to no ViewPager, so the animation settings and the page listener
// change nothing.
package com.gigamole.navigationtabstrip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws each title centred in an equal-width column, the active one in activeColor, and a rounded
 * bar along the bottom of the active column; a touch released over a column selects it through
 * setTabIndex with force.
 */
public class NavigationTabStrip extends View {
    public enum StripType {
        LINE
    }

    public enum StripGravity {
        BOTTOM
    }

    public interface OnTabStripSelectedIndexListener {
        void onStartTabSelected(String title, int index);

        void onEndTabSelected(String title, int index);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CharSequence[] titles = new CharSequence[0];
    private int index = -1;
    private int stripColor = 0xFFFF0000;
    private float stripWeight = 4;
    private float cornersRadius;
    private int activeColor = 0xFF000000;
    private int inactiveColor = 0xFF9E9E9E;
    private OnTabStripSelectedIndexListener listener;

    public NavigationTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        int entries = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "entries", 0);
        if (entries != 0) {
            titles = getResources().getTextArray(entries);
        }
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
    }

    /** Selects the tab; unless force, selecting the active tab again changes nothing. */
    public void setTabIndex(int tabIndex, boolean force) {
        // Unlike the library, which calls onStartTabSelected as the strip starts moving and
        // onEndTabSelected when it stops, this stub calls both at once with no animation.
        if (tabIndex == index && !force) {
            return;
        }
        index = tabIndex;
        invalidate();
        if (listener != null) {
            String title = String.valueOf(titles[tabIndex]);
            listener.onStartTabSelected(title, tabIndex);
            listener.onEndTabSelected(title, tabIndex);
        }
    }

    public void setStripColor(int color) {
        stripColor = color;
        invalidate();
    }

    public void setStripWeight(float weight) {
        stripWeight = weight;
        invalidate();
    }

    public void setStripFactor(float factor) {
    }

    /**
     * Ignored: the strip is always a line along the bottom, the only values these enums have here.
     */
    public void setStripType(StripType type) {
    }

    public void setStripGravity(StripGravity gravity) {
    }

    public void setCornersRadius(float radius) {
        cornersRadius = radius;
        invalidate();
    }

    public void setAnimationDuration(int duration) {
    }

    public void setInactiveColor(int color) {
        inactiveColor = color;
        invalidate();
    }

    public void setActiveColor(int color) {
        activeColor = color;
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
    }

    public void setOnTabStripSelectedIndexListener(OnTabStripSelectedIndexListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && titles.length > 0) {
            setTabIndex(Math.min(titles.length - 1, (int) (event.getX() * titles.length / getWidth())), true);
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (48 * getResources().getDisplayMetrics().density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (titles.length == 0) {
            return;
        }
        float tabWidth = (float) getWidth() / titles.length;
        for (int i = 0; i < titles.length; i++) {
            paint.setColor(i == index ? activeColor : inactiveColor);
            canvas.drawText(titles[i].toString(), tabWidth * (i + 0.5f), getHeight() / 2f - (paint.ascent() + paint.descent()) / 2, paint);
        }
        if (index >= 0) {
            paint.setColor(stripColor);
            canvas.drawRoundRect(new RectF(tabWidth * index, getHeight() - stripWeight, tabWidth * (index + 1), getHeight()),
                    cornersRadius, cornersRadius, paint);
        }
    }
}
