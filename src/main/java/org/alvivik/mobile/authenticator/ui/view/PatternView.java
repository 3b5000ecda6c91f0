/*
 * Touch events fill the selected list, and onDraw reads it together with the error flag and the
 * last finger position. Grid size, colors and visibility are read from AuthenticatorPreferences on
 * every call, so changed settings apply at the next draw or touch.
 */
package org.alvivik.mobile.authenticator.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.alvivik.mobile.authenticator.AuthenticatorPreferences;
import org.alvivik.mobile.authenticator.R;

/**
 * 패턴을 그리는 화면. 행x열 격자의 점을 손가락으로 이어 그리며, 손을 떼면 연결한 점의 번호(0부터, 행 우선)를
 * 연결 순서대로 담은 byte 배열을 OnPatternListener 로 전달한다. 그린 경로는 다음 입력을 시작할 때까지 남는다.
 */
public class PatternView extends View {

	public interface OnPatternListener {
		void onPatternDetected(byte[] nodeValues);
	}

	/**
	 * Node indices in selection order; addNode keeps each index at most once.
	 */
	private final List<Integer> selected = new ArrayList<>();
	private final Paint nodePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnPatternListener listener;
	/**
	 * Set through setErrorState and reset by clearPattern; it switches the path color and which
	 * visibility setting applies.
	 */
	private boolean errorState;
	private float touchX, touchY;
	private boolean drawing;

	public PatternView(Context context) {
		this(context, null);
	}

	public PatternView(Context context, AttributeSet attrs) {
		super(context, attrs);
		pathPaint.setStyle(Paint.Style.STROKE);
		pathPaint.setStrokeCap(Paint.Cap.ROUND);
	}

	public void setOnPatternListener(OnPatternListener listener) {
		this.listener = listener;
	}

	/** 현재 경로를 오류 상태(오류 색상)로 표시한다. */
	public void setErrorState(boolean errorState) {
		this.errorState = errorState;
		invalidate();
	}

	public void clearPattern() {
		selected.clear();
		errorState = false;
		drawing = false;
		invalidate();
	}

	private float cellWidth() {
		return (float) getWidth() / AuthenticatorPreferences.getPatternNumCols();
	}

	private float cellHeight() {
		return (float) getHeight() / AuthenticatorPreferences.getPatternNumRows();
	}

	/**
	 * Row-major numbering: the column is node % cols and the row is node / cols; with 3 columns on
	 * a 300-pixel view, node 5 sits at column 2, row 1, so x is 2.5 * 100 = 250.
	 */
	private float centerX(int node) {
		return (node % AuthenticatorPreferences.getPatternNumCols() + 0.5f) * cellWidth();
	}

	private float centerY(int node) {
		return (node / AuthenticatorPreferences.getPatternNumCols() + 0.5f) * cellHeight();
	}

	/** (x, y) 가 점의 반경 안이면 그 점 번호, 아니면 -1 */
	private int nodeAt(float x, float y) {
		// The hit radius is 35% of the smaller cell side and squared distances are compared, so no
		// square root is needed; the first node in range wins.
		float radius = Math.min(cellWidth(), cellHeight()) * 0.35f;
		for (int node = 0; node < AuthenticatorPreferences.getPatternNumNodes(); node++) {
			float dx = x - centerX(node);
			float dy = y - centerY(node);
			if (dx * dx + dy * dy <= radius * radius) {
				return node;
			}
		}
		return -1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// A new touch erases the previous pattern and falls through to the move branch, so
				// the node under the first touch is already taken.
				clearPattern();
				drawing = true;
				// Keeps scrolling parents from taking over the gesture mid-pattern.
				getParent().requestDisallowInterceptTouchEvent(true);
				// fall through
			case MotionEvent.ACTION_MOVE:
				// Batched historical points are checked too, so a fast swipe still selects nodes
				// it passed between two events.
				for (int i = 0; i < event.getHistorySize(); i++) {
					addNode(event.getHistoricalX(i), event.getHistoricalY(i));
				}
				addNode(event.getX(), event.getY());
				touchX = event.getX();
				touchY = event.getY();
				invalidate();
				return true;
			case MotionEvent.ACTION_UP:
				addNode(event.getX(), event.getY());
				drawing = false;
				invalidate();
				// A release with no node selected calls no listener.
				if (!selected.isEmpty() && listener != null) {
					byte[] nodeValues = new byte[selected.size()];
					for (int i = 0; i < nodeValues.length; i++) {
						nodeValues[i] = selected.get(i).byteValue();
					}
					listener.onPatternDetected(nodeValues);
				}
				return true;
			case MotionEvent.ACTION_CANCEL:
				clearPattern();
				return true;
			default:
				return super.onTouchEvent(event);
		}
	}

	private void addNode(float x, float y) {
		int node = nodeAt(x, y);
		if (node >= 0 && !selected.contains(node)) {
			selected.add(node);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The view is made square, using the smaller of the two default sizes.
		int size = Math.min(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
			getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
		setMeasuredDimension(size, size);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		boolean settings = AuthenticatorPreferences.isUseSettingResValue();
		// Color priority: the error color first, then the configured line color when setting
		// values are used, else the path color resource.
		int pathColor = errorState ? getResources().getColor(R.color.kaa_pattern_err_path, null)
			: settings ? AuthenticatorPreferences.getPatternLineColor() : getResources().getColor(R.color.kaa_pattern_path, null);
		boolean showPath = errorState ? AuthenticatorPreferences.isPatternErrPathVisible()
			: AuthenticatorPreferences.isPatternPathVisible();
		// 12% of the smaller cell side; with 100-pixel cells nodes get a 12-pixel radius and the
		// default line is 6 pixels wide.
		float nodeRadius = Math.min(cellWidth(), cellHeight()) * 0.12f;

		for (int node = 0; node < AuthenticatorPreferences.getPatternNumNodes(); node++) {
			nodePaint.setColor(showPath && selected.contains(node) ? pathColor
				: getResources().getColor(R.color.kaa_pattern_node, null));
			canvas.drawCircle(centerX(node), centerY(node), nodeRadius, nodePaint);
		}
		// This early return also guarantees that selected is not empty when the trailing line
		// reads its last node.
		if (!showPath || selected.isEmpty()) {
			return;
		}
		pathPaint.setColor(pathColor);
		pathPaint.setStrokeWidth(settings ? AuthenticatorPreferences.getPatternLineWidth() : nodeRadius / 2);
		for (int i = 1; i < selected.size(); i++) {
			canvas.drawLine(centerX(selected.get(i - 1)), centerY(selected.get(i - 1)),
				centerX(selected.get(i)), centerY(selected.get(i)), pathPaint);
		}
		if (drawing) {
			int last = selected.get(selected.size() - 1);
			canvas.drawLine(centerX(last), centerY(last), touchX, touchY, pathPaint);
		}
	}
}
