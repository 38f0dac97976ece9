/*
 * Hosts a ZXing camera scanner in the layout's content frame and returns the first decoded barcode
 * to the calling activity. The scanner view is built in onCreate with a custom viewfinder that
 * draws a centred white caption under the square framing rectangle. The camera and result handler
 * are attached in onResume and the camera is stopped in onPause, so scanning runs only while the
 * activity is in the foreground. handleResult packs the format and text into result extras, sets
 * RESULT_OK and finishes.
 */
package com.obtazo.android.biu.ui.backup.activity.QR;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;

import com.google.zxing.Result;
import com.obtazo.android.biu.R;

import me.dm7.barcodescanner.core.IViewFinder;
import me.dm7.barcodescanner.core.ViewFinderView;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class ScannerActivity extends BaseScannerActivity implements ZXingScannerView.ResultHandler {
    private ZXingScannerView mScannerView;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        setContentView(R.layout.activity_scanner);
        setupToolbar(getString(R.string.scan_screen_title));

        ViewGroup contentFrame = (ViewGroup) findViewById(R.id.content_frame);
        // An anonymous subclass overrides the viewfinder factory so the library draws
        // CustomViewFinderView in place of its default frame.
        mScannerView = new ZXingScannerView(this) {
            @Override
            protected IViewFinder createViewFinderView(Context context) {
                return new CustomViewFinderView(context);
            }
        };
        contentFrame.addView(mScannerView);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The handler is set again on every resume, before the camera starts, so decoded results
        // reach handleResult.
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping here releases the camera while paused; onResume restarts it.
        mScannerView.stopCamera();
    }

    @Override
    public void handleResult(Result rawResult) {
        final Intent Intent = new Intent();
        Bundle bundle = new Bundle();
        // The caller reads these two keys; the format is stored as the enum name, such as QR_CODE.
        bundle.putString("SCAN_RESULT_FORMAT",
                rawResult.getBarcodeFormat().toString());
        bundle.putString("SCAN_RESULT", rawResult.getText());

        Intent.putExtras(bundle);
        setResult(RESULT_OK, Intent);
        // Finishing on the first result means each launch yields at most one scan.
        finish();
    }

    private static class CustomViewFinderView extends ViewFinderView {
        public final Paint PAINT = new Paint();
        private float mTextPixelSize;
        private Context mContext;
        /**
         * Static, so each init overwrites the caption shared by every instance.
         */
        public static String TRADE_MARK_TEXT = "";
        public static final int TRADE_MARK_TEXT_SIZE_SP = 16;

        public CustomViewFinderView(Context context) {
            super(context);
            init(context);
        }

        public CustomViewFinderView(Context context, AttributeSet attrs) {
            super(context, attrs);
            init(context);
        }

        private void init(Context c) {
            mTextPixelSize = TRADE_MARK_TEXT_SIZE_SP;
            mContext = c;
            // The caption is the lineup_qr_pc string with the app name formatted into it.
            TRADE_MARK_TEXT = String.format(c.getString(R.string.lineup_qr_pc), c.getString(R.string.app_name));
            PAINT.setColor(Color.WHITE);
            PAINT.setAntiAlias(true);
            // Converts 16 sp to pixels by the scaled density, so 16 sp at a scaled density of 2.0
            // gives 32 px; drawTradeMark sizes its text with this value.
            mTextPixelSize = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP, TRADE_MARK_TEXT_SIZE_SP,
                    this.getResources().getDisplayMetrics());

            
            setSquareViewFinder(true);
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Drawing after super puts the caption on top of the mask and frame.
            drawTradeMark(canvas); 
        }

        private void drawTradeMark(Canvas canvas) {
            // This can be null before the view has a size.
            final Rect FRAME_RECT = getFramingRect();

            final int INTERVAL_PX = 10;
            // With no framing rect, bottom stays at 10 px, so the caption is drawn near the top of
            // the view.
            float bottom = INTERVAL_PX;
            if (FRAME_RECT != null) {
                // Frame bottom 800 with PAINT's text size of 12 gives 822 as the caption's top.
                bottom = INTERVAL_PX + FRAME_RECT.bottom + PAINT.getTextSize();

            } else {
                canvas.getHeight();
                PAINT.getTextSize();
            }

            TextPaint mTextPaint = new TextPaint();
            mTextPaint.setColor(mContext.getResources().getColor(
                    R.color.white));

            mTextPaint.setTextSize(mTextPixelSize);
            // The layout spans the whole canvas width, so the text wraps and centres across the
            // full view, not just the frame.
            StaticLayout textLayout = new StaticLayout(TRADE_MARK_TEXT,
                    mTextPaint, canvas.getWidth(),
                    Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true);

            // StaticLayout draws from the origin, so the canvas is shifted down to bottom first.
            canvas.translate(0, bottom);
            textLayout.draw(canvas);
        }
    }
}
