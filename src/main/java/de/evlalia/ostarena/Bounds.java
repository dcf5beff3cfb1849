package de.evlalia.ostarena;

/**
 * A rectangle in its parent's coordinates. The constructor takes top, left, bottom and right in
 * that order.
 */
public class Bounds {
	private final int top;
	private final int left;
	private final int bottom;
	private final int right;

	public Bounds(int top, int left, int bottom, int right) {
		this.top = top;
		this.left = left;
		this.bottom = bottom;
		this.right = right;
	}

	public int getTop() {
		return top;
	}

	public int getLeft() {
		return left;
	}

	public int getBottom() {
		return bottom;
	}

	public int getRight() {
		return right;
	}
}
