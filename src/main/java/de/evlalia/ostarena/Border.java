/*
 * Holds a border's color, four side thicknesses and corner radius for BackgroundManager to draw;
 * constructors that take no color use black, and those without a radius use 0.
 */
package de.evlalia.ostarena;

import android.graphics.Color;

public class Border
{
	private int col;
	private int left;
	private int right;
	private int top;
	private int bottom;
	private int cornerRadius;
	
	/**
	 * Sides are given in the order left, top, right, bottom.
	 */
	public Border(int col, int left, int top, int right, int bottom)
	{
		this.col = col;
		this.left = left;
		this.right = right;
		this.bottom = bottom;
		this.top = top;
		cornerRadius = 0;
	}
	/**
	 * One thickness is used for all four sides.
	 */
	public Border(int col, int thickness, int corner_radius)
	{
		this.col = Color.BLACK;
		left = thickness;
		right = thickness;
		top = thickness;
		bottom = thickness;
		this.cornerRadius = corner_radius;
		this.col = col;
	}
	public Border(int thickness, int corner_radius)
	{
		col = Color.BLACK;
		left = thickness;
		right = thickness;
		top = thickness;
		bottom = thickness;
		this.cornerRadius = corner_radius;
	}
	public Border(int thickness)
	{
		col = Color.BLACK;
		left = thickness;
		right = thickness;
		top = thickness;
		bottom = thickness;
		cornerRadius = 0;
	}
	public Border(int left, int top, int right, int bottom)
	{
		col = Color.BLACK;
		this.left = left;
		this.right = right;
		this.top = top;
		this.bottom = bottom;
		cornerRadius = 0;
	}
	public int getColor()
	{
		return col;
	}
	public void setColor(int col)
	{
		this.col = col;
	}
	public int getLeft()
	{
		return left;
	}
	public void setLeft(int left)
	{
		this.left = left;
	}
	public int getTop()
	{
		return top;
	}
	public void setTop(int top)
	{
		this.top = top;
	}
	public int getRight()
	{
		return right;
	}
	public void setRight(int right)
	{
		this.right = right;
	}
	public int getBottom()
	{
		return bottom;
	}
	public void setBottom(int bottom)
	{
		this.bottom = bottom;
	}
	public int getCornerRadius()
	{
		return cornerRadius;
	}
	public void setCornerRadius(int cornerRadius)
	{
		this.cornerRadius = cornerRadius;
	}
	 
	/**
	 * True only when all four sides have the same thickness, e.g. Border(2) is full while
	 * Border(1, 2, 1, 2) is not.
	 */
	public boolean isFullBorder()
	{
		return getLeft() == getRight() && getRight() == getTop() && getTop() == getBottom();
	}
	@Override
	public String toString()
	{
		// Lists only the side widths; color and radius are left out.
		return "l: " + getLeft() + ", t: " + getTop() + ", r: " + getRight() + ", b: " + getBottom();
	}
}
