package kr.or.alvivik.openauth;

/**
 * Turns the result codes of the authenticators and of the auth server into the SDK's negative
 * error codes (-43xx authenticator, -44xx server).
 */
public class KFTCBioOpenErrorCode {

    /**
     * Fingerprint/pattern authenticator result code: 010 cancelled, 011 error, 012 locked out,
     * 301 key invalidated by a new enrolment, 302 no permission, 303 nothing enrolled,
     * 304 no secure lock screen, 305 no sensor, 306 key missing; anything else -4399.
     */
    public static int convertFingerError(String resultCode) {
        if (resultCode == null) {
            return -4399;
        }
        switch (resultCode) {
            case "010": return -4310;
            case "011": return -4311;
            case "012": return -4312;
            case "301": return -4314;
            case "302": return -4322;
            case "303": return -4323;
            case "304": return -4324;
            case "305": return -4325;
            case "306": return -4326;
            default: return -4399;
        }
    }

    /**
     * Auth server rspCode: 1001 malformed message, 1002 no session, 2001 not registered,
     * 2002 OTP or signature refused, 2003 device check failed; anything else -4499.
     */
    public static int convertWasError(String rspCode) {
        if (rspCode == null) {
            return -4499;
        }
        switch (rspCode) {
            case "1001": return -4411;
            case "1002": return -4412;
            case "2001": return -4421;
            case "2002": return -4422;
            case "2003": return -4423;
            default: return -4499;
        }
    }
}
