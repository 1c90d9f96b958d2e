/*
 * Draws five rounded bars of rising height, filling the first level bars with a colour chosen by
 * that level and the rest with a grey that follows the theme. setQualityLevel, and its alias
 * setSignalStrength, clamp the value and request a redraw; onDraw recomputes all geometry from the
 * view's current size each time.
 */
package com.alrivia.remoteagent.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.alrivia.remoteagent.model.CallQuality;
import com.alrivia.remoteagent.util.ThemeManager;

/** Compact five-bar signal indicator with level-based colors. */
public class CallQualityIndicatorView extends View {

    /**
     * Also the upper clamp for level, so level can never light more bars than exist.
     */
    private static final int BAR_COUNT = 5;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int level = 0;

    public CallQualityIndicatorView(Context context) {
        super(context);
    }

    public CallQualityIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CallQualityIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setQualityLevel(int level) {
        // Clamped to 0..5, so 7 becomes 5 and -1 becomes 0.
        this.level = Math.max(0, Math.min(BAR_COUNT, level));
        invalidate();
    }

    public void setSignalStrength(int level) {
        setQualityLevel(level);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        // Gaps scale with height: at 100x40 px, gap is 8.8, each bar is (100 - 6 * 8.8) / 5 = 9.44
        // wide and the tallest bar is 40 - 17.6 = 22.4 high.
        float gap = height * 0.22f;
        float barWidth = (width - (gap * (BAR_COUNT + 1))) / BAR_COUNT;
        float maxBarHeight = height - (gap * 2f);
        int activeColor = getColorForLevel(level);
        int inactiveColor = ThemeManager.isDark(getContext()) ? 0xFF3A3A3A : 0xFFE0E0E0;
        for (int i = 0; i < BAR_COUNT; i++) {
            float left = gap + i * (barWidth + gap);
            float right = left + barWidth;
            // Bar i is (0.45 + 0.55 * (i + 1) / 5) of the maximum height, so heights run from 56%
            // for the first bar to 100% for the fifth, all resting on the same bottom edge.
            float top = height - gap - ((0.45f + 0.55f * (i + 1) / BAR_COUNT) * maxBarHeight);
            // Only bars with index below level use the active colour; level 0 leaves every bar
            // grey.
            paint.setColor(i < level ? activeColor : inactiveColor);
            float radius = barWidth * 0.35f;
            canvas.drawRoundRect(left, top, right, height - gap, radius, radius, paint);
        }
    }

    /**
     * A level matching none of the CallQuality constants gets the same grey as inactive bars.
     */
    private int getColorForLevel(int level) {
        switch (level) {
            case CallQuality.QUALITY_BAD:
                return 0xFFC62828;
            case CallQuality.QUALITY_POOR:
                return 0xFFFB8C00;
            case CallQuality.QUALITY_FAIR:
                return 0xFFF9A825;
            case CallQuality.QUALITY_GOOD:
                return 0xFF7CB342;
            case CallQuality.QUALITY_EXCELLENT:
                return 0xFF2E7D32;
            default:
                return ThemeManager.isDark(getContext()) ? 0xFF3A3A3A : 0xFFE0E0E0;
        }
    }
}
