/*
 * Shrinks the text to fit after each layout: onLayout measures the room inside the compound
 * padding, then lowers the size one pixel at a time, asking fits to lay the text out with a trial
 * paint, until it fits or reaches 8sp, and applies the size only if it changed.
 */
package com.elvotra;

import android.content.Context;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text size until the text fits its width, height and maximum lines.
 */
public class AutoResizeTextView extends TextView {

	public AutoResizeTextView(Context context) {
		super(context);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Width and height leave out the compound padding (padding plus any drawables), so they
		// are the room the text itself gets. With no room or no text, the size stays as it is.
		int width = right - left - getCompoundPaddingLeft() - getCompoundPaddingRight();
		int height = bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom();
		if (width <= 0 || height <= 0 || getText().length() == 0) return;
		float minSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 8, getResources().getDisplayMetrics());
		float size = getTextSize();
		while (size > minSize && !fits(size, width, height)) size -= 1;
		// The size is set only when it changed, so a text that already fits does not cause another
		// layout pass.
		if (size != getTextSize()) setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}

	/** No baseline: a row of labels lines up by its boxes, whatever the line count. */
	@Override
	public int getBaseline() {
		return -1;
	}

	private boolean fits(float size, int width, int height) {
		// The copy keeps trial sizes off the paint the view draws with.
		TextPaint paint = new TextPaint(getPaint());
		paint.setTextSize(size);
		StaticLayout layout = StaticLayout.Builder.obtain(getText(), 0, getText().length(), paint, width).build();
		// The text fits when, wrapped to the width, it needs no more lines than getMaxLines and
		// its total height is within the box.
		return layout.getLineCount() <= getMaxLines() && layout.getHeight() <= height;
	}

}
