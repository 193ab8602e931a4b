/*
 * Keeps PiePiece objects in order and draws them as consecutive arcs, each sweeping value / max of
 * 360 degrees from -90 degrees. onTouchEvent recomputes the same running sweep to map a touch
 * angle to a piece, so drawing and hit-testing agree while max and the pieces stay unchanged.
 * setMax must be called before anything shows, because the chart never sums the values itself.
 */
package com.elvotra;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * A pie chart: each piece is a slice of value / max of the circle in its colour with its label,
 * starting at the top and going clockwise. The selected slice stands out from the centre; a touch
 * selects the slice under the finger and tells the screen.
 */
public class PieChart extends View {
	private final CR_pieChart screen;
	private final ArrayList<PiePiece> pieces = new ArrayList<PiePiece>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float max = 0;
	private int selectedPiece = -1;

	public PieChart(Context context, CR_pieChart screen) {
		super(context);
		this.screen = screen;
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
	}

	public void setMax(float max) {
		this.max = max;
	}

	public void addPiece(PiePiece piece) {
		pieces.add(piece);
		invalidate();
	}

	public void removeAllPieces() {
		pieces.clear();
		selectedPiece = -1;
	}

	public void setSelectedPiece(int index, boolean selected) {
		selectedPiece = selected ? index : -1;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// With no height limit the view is square; otherwise its height is the smaller of the two
		// sizes.
		int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? width : Math.min(width, MeasureSpec.getSize(heightMeasureSpec));
		setMeasuredDimension(width, height);
	}

	private float radius() {
		// 0.42 of the short side leaves room for the selected slice's shift: 0.42 * 1.08 = 0.4536,
		// which is still within half the view.
		return Math.min(getWidth(), getHeight()) * 0.42f;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (max <= 0 || pieces.isEmpty()) return;
		float radius = radius();
		float startAngle = -90;
		for (int i = 0; i < pieces.size(); i++) {
			PiePiece piece = pieces.get(i);
			// With max 200, a value of 50 sweeps 90 degrees.
			float sweep = piece.value / max * 360f;
			if (sweep == 0) continue;
			double middle = Math.toRadians(startAngle + sweep / 2);
			// The selected slice moves outward along its middle angle by 8% of the radius.
			float shift = i == selectedPiece ? radius * 0.08f : 0;
			float centreX = getWidth() / 2f + (float) Math.cos(middle) * shift;
			float centreY = getHeight() / 2f + (float) Math.sin(middle) * shift;
			// The alpha byte is forced opaque, so a colour given without one still shows.
			paint.setColor(piece.color | 0xff000000);
			canvas.drawArc(new RectF(centreX - radius, centreY - radius, centreX + radius, centreY + radius), startAngle, sweep, true, paint);
			// Checks weighted brightness: pure yellow gives 255*299 + 255*587 = 225930, which is
			// not below 128000, so the label is black; pure blue gives 255*114 = 29070, so the
			// label is white.
			boolean dark = Color.red(piece.color) * 299 + Color.green(piece.color) * 587 + Color.blue(piece.color) * 114 < 128000;
			paint.setColor(dark ? Color.WHITE : Color.BLACK);
			// Each label sits at 62% of the radius along the middle of its slice.
			canvas.drawText(piece.text, centreX + (float) Math.cos(middle) * radius * 0.62f, centreY + (float) Math.sin(middle) * radius * 0.62f, paint);
			startAngle += sweep;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true for every event keeps the gesture coming, so ACTION_UP arrives.
		if (event.getAction() != MotionEvent.ACTION_UP || max <= 0) return true;
		float dx = event.getX() - getWidth() / 2f;
		float dy = event.getY() - getHeight() / 2f;
		// A touch farther than the radius from the unshifted centre selects nothing.
		if (Math.hypot(dx, dy) > radius()) return true;
		// atan2 measures from the positive x axis, and with y pointing down it grows clockwise;
		// adding 90 measures from the top, which matches onDraw's start at -90. A touch straight
		// to the right gives 0 + 90 = 90.
		double angle = (Math.toDegrees(Math.atan2(dy, dx)) + 90 + 360) % 360;
		float end = 0;
		for (int i = 0; i < pieces.size(); i++) {
			end += pieces.get(i).value / max * 360f;
			if (angle < end) {
				setSelectedPiece(i, true);
				screen.didSelectPiePiece(i);
				break;
			}
		}
		return true;
	}
}
