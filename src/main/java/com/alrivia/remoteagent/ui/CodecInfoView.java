/*
 * Paints a rounded, theme-coloured panel showing the codec name on an upper line and either a
 * bitrate, loss and jitter line or a placeholder on a lower one. setCodecInfo stores normalised
 * values and marks data as present, setNoCall resets every field to its placeholder, and both
 * request a redraw. Colours are chosen from the theme on every onDraw, so a theme change shows on
 * the next redraw without calling either setter.
 */
package com.alrivia.remoteagent.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.alrivia.remoteagent.util.ThemeManager;

import java.util.Locale;

/** Small read-only call media summary panel. */
public class CodecInfoView extends View {

    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint namePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint detailPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    private String codecName = "---";
    private int bitrate = 0;
    private float packetLoss = 0f;
    private float jitter = 0f;
    private boolean hasData = false;

    public CodecInfoView(Context context) {
        super(context);
        init();
    }

    public CodecInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CodecInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // scaledDensity makes the 14 and 12 text sizes follow the user's font scale; the border is
        // at least 1 px wide.
        float density = getResources().getDisplayMetrics().scaledDensity;
        namePaint.setTextSize(14f * density);
        namePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        detailPaint.setTextSize(12f * density);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(Math.max(1f, density));
    }

    public void setCodecInfo(String codecName,
                             int bitrate,
                             float packetLossPercent,
                             float jitterMillis) {
        // A null or empty name shows "---", and negative numbers are clamped to zero, so a bitrate
        // of -3 is shown as 0 kbps.
        this.codecName = codecName == null || codecName.isEmpty() ? "---" : codecName;
        this.bitrate = Math.max(0, bitrate);
        this.packetLoss = Math.max(0f, packetLossPercent);
        this.jitter = Math.max(0f, jitterMillis);
        // The statistics line is shown whenever this flag is set, even if all three values are
        // zero.
        this.hasData = true;
        invalidate();
    }

    public void setNoCall() {
        this.codecName = "---";
        this.bitrate = 0;
        this.packetLoss = 0f;
        this.jitter = 0f;
        this.hasData = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        boolean dark = ThemeManager.isDark(getContext());
        backgroundPaint.setColor(dark ? 0xFF303030 : 0xFFF2F5F8);
        borderPaint.setColor(dark ? 0xFF404040 : 0xFFD8DDE3);
        namePaint.setColor(dark ? 0xFFFFFFFF : 0xFF1A1A1A);
        detailPaint.setColor(dark ? 0xFFB0B0B0 : 0xFF666666);

        // The fill covers the full bounds, then the border is drawn over a rectangle inset by half
        // a pixel; the corner radius of 8 is in raw pixels and does not scale with density.
        rect.set(0, 0, width, height);
        canvas.drawRoundRect(rect, 8, 8, backgroundPaint);
        rect.set(0.5f, 0.5f, width - 0.5f, height - 0.5f);
        canvas.drawRoundRect(rect, 8, 8, borderPaint);

        // Both lines start 10 px from the left, with baselines at 42% and 78% of the height.
        canvas.drawText(codecName, 10f, height * 0.42f, namePaint);
        // Locale.US keeps a dot as the decimal separator; for example, 64, 2.5 and 20 give "64
        // kbps  |  Loss 2.5%  |  Jitter 20.0 ms".
        String details = hasData
                ? String.format(Locale.US,
                "%d kbps  |  Loss %.1f%%  |  Jitter %.1f ms",
                bitrate, packetLoss, jitter)
                : "No media statistics";
        canvas.drawText(details, 10f, height * 0.78f, detailPaint);
    }
}
