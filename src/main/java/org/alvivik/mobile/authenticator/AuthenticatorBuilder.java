/*
 * Collects pattern-screen settings, starting from whatever AuthenticatorPreferences holds when the
 * builder is created, and writes them back in one apply call once build has checked them. A failed
 * check throws before apply, so the stored settings stay as they were.
 */
package org.alvivik.mobile.authenticator;

import org.alvivik.mobile.exception.IllegalImplementException;

/**
 * 인증기(패턴 화면) 설정. build() 가 값을 검증해 AuthenticatorPreferences 에 반영한다.
 * 지정하지 않은 값은 현재 설정값을 유지한다.
 */
public class AuthenticatorBuilder {

	private boolean pathVisible = AuthenticatorPreferences.isPatternPathVisible();
	private boolean errPathVisible = AuthenticatorPreferences.isPatternErrPathVisible();
	private int rows = AuthenticatorPreferences.getPatternNumRows();
	private int cols = AuthenticatorPreferences.getPatternNumCols();
	private int minNodes = AuthenticatorPreferences.getPatternMinNumNodesNeed();
	private int lineColor = AuthenticatorPreferences.getPatternLineColor();
	private int lineWidth = AuthenticatorPreferences.getPatternLineWidth();

	public AuthenticatorBuilder setPathVisible(boolean pathVisible) {
		this.pathVisible = pathVisible;
		return this;
	}

	public AuthenticatorBuilder setErrPathVisible(boolean errPathVisible) {
		this.errPathVisible = errPathVisible;
		return this;
	}

	/**
	 * @param rows      패턴 격자 행 수
	 * @param cols      패턴 격자 열 수
	 * @param minNodes  최소 연결 점 개수
	 */
	public AuthenticatorBuilder setNodePolicy(int rows, int cols, int minNodes) {
		this.rows = rows;
		this.cols = cols;
		this.minNodes = minNodes;
		return this;
	}

	public AuthenticatorBuilder setLineUI(int color, int width) {
		this.lineColor = color;
		this.lineWidth = width;
		return this;
	}

	public void build() throws IllegalImplementException {
		// The grid needs at least one row and one column and at most Byte.MAX_VALUE (127) nodes;
		// for example 3×3 gives 9 and passes, while 12×11 gives 132 and is rejected.
		if (rows < 1 || cols < 1 || rows * cols > Byte.MAX_VALUE) {
			throw new IllegalImplementException("잘못된 파라메터(rows=" + rows + ", cols=" + cols + ") 전달");
		}
		// minNodes must fit in the grid: with 3×3, any value from 1 to 9.
		if (minNodes < 1 || minNodes > rows * cols) {
			throw new IllegalImplementException("잘못된 파라메터(minNodes=" + minNodes + ") 전달");
		}
		if (lineWidth < 1) {
			throw new IllegalImplementException("잘못된 파라메터(lineWidth=" + lineWidth + ") 전달");
		}
		AuthenticatorPreferences.apply(pathVisible, errPathVisible, rows, cols, minNodes, lineColor, lineWidth);
	}
}
