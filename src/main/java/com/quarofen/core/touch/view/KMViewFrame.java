package com.quarofen.core.touch.view;

/**
 * Position and size of a view inside a KMViewLayout, as held by its LayoutParams: left and top
 * are the margins, width and height the requested size.
 */
public class KMViewFrame {

	private int _left;
	private int _top;
	private int _width;
	private int _height;

	public KMViewFrame(int left, int top, int width, int height) {
		_left = left;
		_top = top;
		_width = width;
		_height = height;
	}

	public int getLeft() {
		return _left;
	}

	public void setLeft(int left) {
		_left = left;
	}

	public int getTop() {
		return _top;
	}

	public void setTop(int top) {
		_top = top;
	}

	public int getWidth() {
		return _width;
	}

	public int getHeight() {
		return _height;
	}

	public void setHeight(int height) {
		_height = height;
	}

	/**
	 * The left and top edges are inside, the right and bottom edges are not. A frame with
	 * MATCH_PARENT or WRAP_CONTENT (negative) sizes contains no point.
	 */
	public boolean contains(int x, int y) {
		return x >= _left && x < _left + _width && y >= _top && y < _top + _height;
	}
}
