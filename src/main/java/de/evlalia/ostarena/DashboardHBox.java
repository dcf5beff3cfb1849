package de.evlalia.ostarena;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * A tile grid: added views are placed left to right in rows, and a new row starts after
 * childsPerRow views. The rows are horizontal LinearLayouts stacked vertically in this box.
 */
public class DashboardHBox extends HBox {

	private int childsPerRow = 3;

	public DashboardHBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public DashboardHBox(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	/**
	 * Applies to views added afterwards; values below 1 count as 1.
	 */
	public void setChildsPerRow(int childsPerRow) {
		this.childsPerRow = Math.max(1, childsPerRow);
	}

	/**
	 * Every addView variant ends here. A tile goes into the last row, or into a new row when the
	 * last one is full; the tile keeps its own LayoutParams inside the row.
	 */
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		if (child instanceof Row) {
			super.addView(child, index, params);
			return;
		}
		Row row = null;
		if (getChildCount() > 0 && getChildAt(getChildCount() - 1) instanceof Row) {
			row = (Row) getChildAt(getChildCount() - 1);
		}
		if (row == null || row.getChildCount() >= childsPerRow) {
			row = new Row(getContext());
			super.addView(row, -1, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		row.addView(child, params);
	}

	private static class Row extends LinearLayout {
		public Row(Context context) {
			super(context);
			setOrientation(HORIZONTAL);
			setBaselineAligned(false);
		}
	}
}
