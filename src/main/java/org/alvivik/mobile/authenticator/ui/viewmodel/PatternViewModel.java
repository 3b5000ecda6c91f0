package org.alvivik.mobile.authenticator.ui.viewmodel;

import org.alvivik.mobile.authenticator.AuthenticatorPreferences;
import org.alvivik.mobile.ui.viewmodel.ViewModel;

/**
 * Holds either a copy of the entered node values or only the error-path flag; the two constructors
 * never set both.
 */
public class PatternViewModel extends ViewModel {

	/** 사용자가 선택한 노드들의 값<br/>
	 * 4 X 4 패턴인경우 0~15의 값을 가지며 해당 값의 노드가 패턴에 포함된다.<br/>
	 * 모든 노드는 0~15의 위치에 대응되어 펄스값에 따라 선택되거나 선택되지않은 상태를 표현한다. */
	private byte[] nodeValues;
	/** Error Path 표시 여부.<br/>
	 * true : 에러 Path 표시<br/>
	 * false : 에러 Path 표시 안함 */
	private boolean showErrPath = false;

	/** 정상 입력된 상태 */
	public PatternViewModel(byte[] nodeValues) {
		// The copy always has the configured node count; a shorter input leaves trailing zeros,
		// and a longer one makes arraycopy throw.
		this.nodeValues = new byte[AuthenticatorPreferences.getPatternNumNodes()];
		System.arraycopy(nodeValues, 0, this.nodeValues, 0, nodeValues.length);
		this.showErrPath = false;
	}
	/** 에러 path가 표시되어 복귀된 상태 */
	public PatternViewModel(boolean showErrPath) {
		this.nodeValues = null;
		this.showErrPath = showErrPath;
	}


	/**
	 * Only valid for instances built from node values; the error-path constructor leaves
	 * nodeValues null. Returns a copy, so callers cannot change the stored pattern.
	 */
	public byte[] getNodeValues() {
		byte[] copy = new byte[nodeValues.length];
		System.arraycopy(nodeValues, 0, copy, 0, nodeValues.length);
		return copy;
	}

	public boolean isShowErrPath() {
		return showErrPath;
	}

	@Override
	public String toString() {
		// Prints only the array length, never the selected node values.
		return "PatternViewModel{" +
			"nodeValues=" + (nodeValues == null ? "null" : ("byte[" + nodeValues.length + "]")) +
			", showErrPath=" + showErrPath +
			'}';
	}
}
