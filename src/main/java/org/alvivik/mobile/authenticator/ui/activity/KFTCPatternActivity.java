/*
 * Turns the pattern screen's closing actions into result codes for the caller's handler, then lets
 * the base activity process the same message.
 */
package org.alvivik.mobile.authenticator.ui.activity;

import android.os.Message;

import org.alvivik.mobile.authenticator.NewPatternManager;

/**
 * PatternManager 가 실행하는 패턴 Activity. 종료 Action 의 결과를 호출앱 Handler 로 전달한 뒤 화면을 닫는다:
 * 101 성공 "000"(resultData), 102 실패 "100", 203 오류 횟수 초과 "011".
 */
public class KFTCPatternActivity extends DefaultPatternActivity {

    @Override
    public void onAction(Message msg) {
        if (msg != null) {
            switch (msg.what) {
                case 101:
                    // Only a byte[] payload is forwarded as result data; any other object on a
                    // success message is sent as null.
                    NewPatternManager.sendHandleMessage("000", msg.obj instanceof byte[] ? (byte[]) msg.obj : null, null);
                    break;
                case 102:
                    NewPatternManager.sendHandleMessage("100", null, null);
                    break;
                case 203:
                    NewPatternManager.sendHandleMessage("011", null, null);
                    break;
                default:
                    break;
            }
        }
        // Runs for every message, including null and unmatched codes, and only after any result
        // has been sent.
        super.onAction(msg);
    }
}
