package com.garvitro.fontomesurvosphoto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;

/**
 * One ghost laid over the photo: its bitmap is drawn through a transform that one finger drags
 * and two fingers scale and rotate.
 */
public class SandboxView extends View {
	private Bitmap bitmap;
	private final Matrix transform = new Matrix();
	// The fingers down at the last event: how many, their middle, and the span and angle of two.
	private int fingers;
	private float midX, midY, span, angle;

	public SandboxView(Context context, Bitmap bitmap) {
		super(context);
		this.bitmap = bitmap;
	}

	// Swaps the picture (an opacity change), keeping where the ghost is placed
	public void updateimage(Bitmap bitmap) {
		this.bitmap = bitmap;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawBitmap(bitmap, transform, null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			hold(event, -1);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			hold(event, event.getActionIndex());
			break;
		case MotionEvent.ACTION_MOVE:
			float lastX = midX, lastY = midY, lastSpan = span, lastAngle = angle;
			hold(event, -1);
			transform.postTranslate(midX - lastX, midY - lastY);
			if (fingers == 2 && lastSpan > 0) {
				transform.postScale(span / lastSpan, span / lastSpan, midX, midY);
				transform.postRotate(angle - lastAngle, midX, midY);
			}
			invalidate();
			break;
		}
		return true;
	}

	// Remembers the first two fingers that stay down, leaving out the one at index leaving
	private void hold(MotionEvent event, int leaving) {
		float[] x = new float[2], y = new float[2];
		fingers = 0;
		for (int i = 0; i < event.getPointerCount() && fingers < 2; i++) {
			if (i != leaving) {
				x[fingers] = event.getX(i);
				y[fingers++] = event.getY(i);
			}
		}
		if (fingers == 1) {
			midX = x[0];
			midY = y[0];
		} else {
			midX = (x[0] + x[1]) / 2;
			midY = (y[0] + y[1]) / 2;
			span = (float) Math.hypot(x[1] - x[0], y[1] - y[0]);
			angle = (float) Math.toDegrees(Math.atan2(y[1] - y[0], x[1] - x[0]));
		}
	}
}
