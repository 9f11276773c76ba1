/*
 * Shows the camera preview under a dimmed mask with a card-shaped window, and reports to one
 * listener either the first card read from the preview frames or a failure. The camera opens only
 * after onPermissionsGranted and only with an API key set by DyScan.init. The preview starts once
 * both the camera and the surface exist, in either order. Each frame may light the torch before
 * CardReader reads it. The host forwards onResume, onPause and onDestroy, and onPause releases the
 * camera.
 */
package com.torrator.android.dyscan;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;

/** The back camera's preview, dimmed outside a card frame, read until a card is found. */
public class DyScanView extends FrameLayout {
    static final int RESULT_NOT_INITIALIZED = 1;
    static final int RESULT_CAMERA_UNAVAILABLE = 2;

    /**
     * Width over height of an ID-1 card, 85.6 by 53.98 mm, which is about 1.586; onLayout inverts
     * it for the portrait frame.
     */
    private static final float CARD_RATIO = 85.6f / 53.98f;
    private static final int DARK_MEAN_BRIGHTNESS = 50;

    public interface DyScanResultListener {
        void onSuccess(CreditCard result);

        void onFailure(int resultCode);
    }

    private final SurfaceView preview;
    private final TextView helperText;
    private final ImageView logo;
    private final Button rotateButton;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF frame = new RectF();

    private DyScanResultListener listener;
    private Camera camera;
    private Camera.Size previewSize;
    /**
     * completed is only ever set to true, so each view instance reports at most one card.
     */
    private boolean surfaceReady, permissionGranted, torchOn, completed, portrait, isReactNative;

    private boolean showCorners = true, showCardOverlay = true, lightTorchWhenDark = true, vibrateOnCompletion = true;
    private float cornerThickness = 15;
    private int cornerInactiveColor = Color.WHITE, cornerCompletedColor = Color.GREEN, bgColor = Color.BLACK, bgOpacity = 127;

    public DyScanView(Context context, AttributeSet attrs) {
        super(context, attrs);
        preview = new SurfaceView(context);
        preview.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // The surface and the camera can become ready in either order; startPreview runs
                // from both places and does nothing until both exist.
                surfaceReady = true;
                startPreview();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                surfaceReady = false;
            }
        });
        addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        helperText = new TextView(context);
        helperText.setText(R.string.dyscan_helper_text);
        helperText.setTextColor(Color.WHITE);
        helperText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        helperText.setGravity(Gravity.CENTER);
        addView(helperText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));

        logo = new ImageView(context);
        logo.setImageResource(R.drawable.torrator_logo);
        addView(logo, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));

        rotateButton = new Button(context);
        rotateButton.setText(R.string.dyscan_rotate);
        rotateButton.setOnClickListener(v -> {
            // Flips the frame between a landscape and a portrait card shape; requestLayout
            // recomputes it in onLayout and invalidate redraws the mask.
            portrait = !portrait;
            requestLayout();
            invalidate();
        });
        addView(rotateButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    }

    public void setResultListener(DyScanResultListener listener) {
        this.listener = listener;
    }

    public void onPermissionsGranted() {
        permissionGranted = true;
        openCamera();
    }

    public void onResume() {
        // Before the first grant nothing opens, so the permission result, not onResume, starts the
        // camera.
        if (permissionGranted)
            openCamera();
    }

    public void onPause() {
        if (camera == null)
            return;
        // The callback is cleared first so no frame arrives while the camera stops, and the torch
        // is switched off while the camera can still be reached.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        if (torchOn)
            setTorch(false);
        camera.release();
        // Clearing the field lets the guard in openCamera pass again on the next onResume.
        camera = null;
    }

    public void onDestroy() {
        onPause();
        listener = null;
    }

    private void openCamera() {
        // onPermissionsGranted and onResume can both arrive; this guard makes the camera open only
        // once.
        if (camera != null)
            return;
        // Checked on every open, so init has to run before the scan starts; a missing key is
        // reported to the listener, not thrown.
        if (DyScan.apiKey == null) {
            fail(RESULT_NOT_INITIALIZED);
            return;
        }
        try {
            // Camera.open throws when the camera is busy or refused and returns null when there is
            // no back-facing camera; both cases end as RESULT_CAMERA_UNAVAILABLE.
            camera = Camera.open();
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera == null) {
            fail(RESULT_CAMERA_UNAVAILABLE);
            return;
        }
        previewSize = camera.getParameters().getPreviewSize();
        // 90 degrees turns the sensor's landscape image upright on a portrait screen; the
        // orientation is read only when the camera opens.
        camera.setDisplayOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 90 : 0);
        camera.setPreviewCallback(this::onPreviewFrame);
        startPreview();
    }

    private void startPreview() {
        if (camera == null || !surfaceReady)
            return;
        try {
            camera.setPreviewDisplay(preview.getHolder());
            camera.startPreview();
        } catch (IOException e) {
            fail(RESULT_CAMERA_UNAVAILABLE);
        }
    }

    private void fail(int resultCode) {
        if (listener != null)
            listener.onFailure(resultCode);
    }

    private void onPreviewFrame(byte[] data, Camera camera) {
        if (completed)
            return;
        // The torch is only ever switched on here; once lit, it stays on until onPause.
        if (lightTorchWhenDark && !torchOn && meanBrightness(data) < DARK_MEAN_BRIGHTNESS)
            setTorch(true);
        CreditCard card = CardReader.read(data, previewSize.width, previewSize.height);
        if (card == null)
            return;
        completed = true;
        invalidate();
        if (vibrateOnCompletion)
            ((Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(200);
        if (listener != null)
            listener.onSuccess(card);
    }

    /**
     * An NV21 frame starts with width × height luma bytes, one per pixel; only that plane is
     * averaged, and & 0xFF maps each signed byte to 0 to 255. At 640x480 an all-black frame
     * averages 0, below 50, while a mid-grey one averages 128. The long keeps the sum exact past
     * the int range, as with 4096x2160 at full brightness.
     */
    private int meanBrightness(byte[] nv21) {
        long sum = 0;
        int pixels = previewSize.width * previewSize.height;
        for (int i = 0; i < pixels; i++)
            sum += nv21[i] & 0xFF;
        return (int) (sum / pixels);
    }

    private void setTorch(boolean on) {
        // The flag is set even if the device refuses the mode, so a dark scene does not retry it
        // on every frame.
        torchOn = on;
        Camera.Parameters params = camera.getParameters();
        params.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        try {
            camera.setParameters(params);
        } catch (RuntimeException e) {
            Log.d("DYS", "No torch");
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = right - left;
        int height = bottom - top;
        // The frame takes 85% of whichever side limits it. For a 1080x1920 view in landscape
        // shape, min(918, 1632 × 1.586 ≈ 2588) gives 918 wide and about 579 tall, so left 81 and
        // top about 671; in portrait shape it is 918 by about 1456.
        float ratio = portrait ? 1 / CARD_RATIO : CARD_RATIO;
        float frameWidth = Math.min(width * 0.85f, height * 0.85f * ratio);
        float frameHeight = frameWidth / ratio;
        frame.set((width - frameWidth) / 2, (height - frameHeight) / 2, (width + frameWidth) / 2, (height + frameHeight) / 2);
        // The helper text is laid out at the top, so shifting it down by frame.bottom plus the
        // corner thickness puts it just under the frame's corners.
        helperText.setTranslationY(frame.bottom + cornerThickness);
    }

    // Over the preview, under the other children.
    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean more = super.drawChild(canvas, child, drawingTime);
        if (child == preview)
            drawOverlay(canvas);
        return more;
    }

    private void drawOverlay(Canvas canvas) {
        canvas.save();
        canvas.clipOutRect(frame);
        // Builds an ARGB colour from bgOpacity as alpha and from bgColor's red, green and blue,
        // dropping bgColor's own alpha: 127 and black give 0x7F000000. Values outside 0 to 255
        // lose bits in the shift.
        canvas.drawColor((bgOpacity << 24) | (bgColor & 0xFFFFFF));
        canvas.restore();
        paint.setStyle(Paint.Style.STROKE);
        if (showCardOverlay) {
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(2);
            canvas.drawRect(frame, paint);
        }
        if (showCorners) {
            paint.setColor(completed ? cornerCompletedColor : cornerInactiveColor);
            paint.setStrokeWidth(cornerThickness);
            paint.setStrokeCap(Paint.Cap.SQUARE);
            float l = frame.left, t = frame.top, r = frame.right, b = frame.bottom;
            // Each corner arm is a fifth of the frame's shorter side: 115.8 px for a 918x579
            // frame.
            float len = Math.min(frame.width(), frame.height()) / 5;
            // Eight segments in x1, y1, x2, y2 groups, two per corner; square caps extend each by
            // half the stroke so the two arms meet in a solid corner.
            canvas.drawLines(new float[] {l, t, l + len, t, l, t, l, t + len, r, t, r - len, t, r, t, r, t + len,
                    l, b, l + len, b, l, b, l, b - len, r, b, r - len, b, r, b, r, b - len}, paint);
        }
    }

    // React Native lays out no views that native code adds: the view then does it itself.
    public void setIsReactNative(boolean isReactNative) {
        this.isReactNative = isReactNative;
    }

    @Override
    public void requestLayout() {
        // The posted pass measures and lays out at the view's current size, so children are placed
        // again without waiting for a parent pass.
        super.requestLayout();
        if (isReactNative)
            post(() -> {
                measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
                layout(getLeft(), getTop(), getRight(), getBottom());
            });
    }

    public void setShowCorners(boolean show) {
        showCorners = show;
        invalidate();
    }

    public void setCornerThickness(float thickness) {
        cornerThickness = thickness;
        invalidate();
    }

    public void setCornerInactiveColor(int color) {
        cornerInactiveColor = color;
        invalidate();
    }

    public void setCornerCompletedColor(int color) {
        cornerCompletedColor = color;
        invalidate();
    }

    public void setBgColor(int color) {
        bgColor = color;
        invalidate();
    }

    public void setBgOpacity(int opacity) {
        bgOpacity = opacity;
        invalidate();
    }

    public void setShowCardOverlay(boolean show) {
        showCardOverlay = show;
        invalidate();
    }

    public void setShowTorratorLogo(boolean show) {
        logo.setVisibility(show ? VISIBLE : GONE);
    }

    public void setShowRotateButton(boolean show) {
        rotateButton.setVisibility(show ? VISIBLE : GONE);
    }

    public void setShowHelperText(boolean show) {
        helperText.setVisibility(show ? VISIBLE : GONE);
    }

    public void setHelperTextString(String text) {
        helperText.setText(text);
    }

    public void setHelperTextColor(int color) {
        helperText.setTextColor(color);
    }

    public void setHelperTextSizeSp(float sizeSp) {
        helperText.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
    }

    public void setHelperTextFontFamily(String fontFamily) {
        helperText.setTypeface(Typeface.create(fontFamily, Typeface.NORMAL));
    }

    public void setLightTorchWhenDark(boolean enable) {
        // Read on every frame; turning it off does not switch off a torch that is already lit.
        lightTorchWhenDark = enable;
    }

    public void setVibrateOnCompletion(boolean vibrate) {
        vibrateOnCompletion = vibrate;
    }
}
