package com.dalleria.ksw;

import android.content.Context;

import com.dalleria.crypto.KSCmp;
import com.dalleria.crypto.KSNative;
import com.dalleria.crypto.KSNet;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class RSKSWCmp extends RSKSWShared {
	String mIP 		= null; // Issued CA IP
	int mPort 		= 0; 	// Issued CA Port
	int mCaName 	= 0; 	// CA Name(Class Code)
	int mIsNew 		= 1; 	// New? Update? : 1 or 2
	int mAuthnrId 	= 0; 	// Authenticator ID
	KSNet net 		= null; // CMP 통신용 연결

	
	///////////////////// 발급 요청된 인증서를 가져오기 위한 필드 ////////////////////////
	byte[] mCert	= null; // 개인 인증서
	byte[] mKey 	= null; // 개인 개인키
	byte[] mKmCert	= null; // 개인 키관리 인증서
	byte[] mKmKey 	= null; // 개인 키관리 개인키
	byte[] mCaCert 	= null; // CA 인증서
	byte[] mRootCert = null; // Root 인증서
	///////////////////// 발급 요청된 인증서를 가져오기 위한 필드 ////////////////////// 
	int mCertMode = RSKSWDefine.RSKSWConstCertMode_DEFAULT;	// 인증서 타입(확장모드)
	
	KSCmp cmp = null;

	public RSKSWCmp(Context mContext, String ip, int port, int caname) {
		this.mContext = mContext;
		this.mIP = ip;
		this.mPort = port;
		this.mCaName = caname;

		// The KSCmp helper is created here, but net is created only by issueInit or updateInit.
		cmp = new KSCmp();
	}
	
	public byte[] getmCert() {
		return mCert;
	}
	public byte[] getmKey() {
		return mKey;
	}
	public byte[] getmKmCert() {
		return mKmCert;
	}
	public byte[] getmKmKey() {
		return mKmKey;
	}
	public byte[] getmCaCert() {
		return mCaCert;
	}
	public byte[] getmRootCert() {
		return mRootCert;
	}
	
	public void testPinbio(String e1) {
		try {
			String serial = RSKSWUtils.encode(e1.getBytes(), RSKSWUtils.HEX);
			String certStr = "308205D3308204BBA003020102020341D3F4300D06092A864886F70D01010B05003057310B3009060355040613026B723110300E060355040A0C077965737369676E31153013060355040B0C0C416363726564697465644341311F301D06035504030C167965737369676E43412D5465737420436C6173732033301E170D3137313130373135303030305A170D3138303230383134353935395A308180310B3009060355040613026B723110300E060355040A0C077965737369676E31143012060355040B0C0B706572736F6E616C344942310D300B060355040B0C044B465443313A303806035504030C31545AECA780EBACB820EC9D80ED9689EC9AA9EAB09CEC9DB83032352829303039393334353230313731313037303030363030820122300D06092A864886F70D01010105000382010F003082010A02820101009831C6E3849857D916E9D99B7A5F44A38FD01F814048C497BF8E4757BA132F98A95EC133FE19029F62ABC51AA54A2DBEEECF87624AF877054E6DB589B8E63A38E5063E63ED9499F9B2A3F29AF0882BC9352DE16073137B5E483A9835FE46F7D791B4E9D686F62A1ABF96F960C2A286FB9CB8560C8AD85F61A8A3746A74D649F4C6AB6C47AC768E647FB448C531A932491E3CDF705F0B59AF9CA00CB3D9DB481BD0E4FCFEA88F37109F89722DCAA6F57106B336D428929C6B4192FFC517E909FCB4FE6EAA9526ED9D714343D954FE3B83B9212B7D6FE0E6AECBAAA7CC38C7CE8D3F71C819F44D8906CB36832BE54B6406DCEFB42BD47E553FA91D99270B3ECE2F0203010001A382027C308202783081930603551D2304818B308188801470FA7D83C3451F149AEFF0283E138C5DBB050B94A16DA46B3069310B3009060355040613024B52310D300B060355040A0C044B495341312E302C060355040B0C254B6F7265612043657274696669636174696F6E20417574686F726974792043656E7472616C311B301906035504030C124B697361205465737420526F6F7443412036820108301D0603551D0E04160414ED8E01141E09E8B35CA7EEF0CD93B8A3673DEA3F300E0603551D0F0101FF0404030206C0307F0603551D200101FF047530733071060A2A831A8C9A45010104033063303006082B0601050507020230241E22C7740020C778C99DC11CB2940020C2DCD5D8C6A90020C778C99DC11CC785B2C8B2E4302F06082B060105050702011623687474703A2F2F736E6F6F70792E7965737369676E2E6F722E6B722F6370732E68746D307A0603551D1104733071A06F06092A831A8C9A440A0101A06230600C1B545AECA780EBACB820EC9D80ED9689EC9AA9EAB09CEC9DB83032353041303F060A2A831A8C9A440A0101013031300B0609608648016503040201A0220420161CED7E84FC61D731EFBD6E20596A8A4BF10BA0D49424E31F595343F9834AD930760603551D1F046F306D306BA069A06786656C6461703A2F2F736E6F6F70792E7965737369676E2E6F722E6B723A363032302F6F753D64703137703138362C6F753D4163637265646974656443412C6F3D7965737369676E2C633D6B723F63657274696669636174655265766F636174696F6E4C697374303C06082B060105050701010430302E302C06082B060105050730018620687474703A2F2F736E6F6F70792E7965737369676E2E6F722E6B723A34363132300D06092A864886F70D01010B05000382010100B8F4E1F8EEA649DC1CE9E217E309BA5C62D59136E9F8F0EFA293986B9BDFCA886E01F182B8CF1C12FD46C212F5D8554546197F6EB20564D9AB48B4CBA26E87473EA72F35E3A205CCC65682D4AADBC7FE440E83D87524ED0FA2E244BFDC78822841152FDB681F58594B5BC9B1BF978D2C391FB5436C2E31E479C737C4AC6A7332DCF91A6A69ADB6A7595460E0F0A934BC1026B36C9D0C874388F0C2BB48C01D0624B2EAC1E1296AC9E0EBDE6A57260F09EB44DB37F06A4E4FC1D80C21D4D61016DFD93AAA6949C5B2E8D5528E190A49EC691FBF74E5C74B7021527D9FC2BFDD9687ED22DB84AF565EFA2AC87B53D9D0D9BF3A8E00FFF5D631200F746B200762BA";
			byte[] cert = RSKSWUtils.decode(certStr, RSKSWUtils.HEX);
			getPwd(new RSKSWCertificate(cert, null), serial.getBytes());
			String pwd = serial + "|" + RSKSWUtils.encode(e2, RSKSWUtils.HEX);
			getPwd(new RSKSWCertificate(cert, null), pwd.getBytes());
			
		} catch (RSKSWException e) {
			e.printStackTrace();
		}
	}

	/**
	 * CMP 초기화 작업을 수행하는 메소드
	 * 초기화 이후 ksnet 타입으로 생성된 net 필드 변수를 활용한 메세지 전송이 가능합니다.
	 * @param issueInfo - 발급 시 사용된 정보
	 * @param mLicense - 보안토큰 or 바이오 식별자
	 * @param key
	 * @param payload - 발급시 포함하는 데이터
	 * @param isNew - 신규발급여부
	 * @return 에러값 or 정상처리(0)
	 */
	public int issueInit(String issueInfo, String mLicense, byte[] key, byte[] payload, boolean isNew)  {
		mIsNew = (isNew) ? 1 : 2; // 발급타입값 설정
		
		// CMP 초기화
		int retVal = KSNative.getInstance().cmpIssueInit(issueInfo, mLicense, mCaName, key, 
				(key != null) ? key.length : 0, payload, (payload != null) ? payload.length : 0, 256, mIsNew);
		if (retVal < 0) { // 에러 값일 경우 반환 한다
			return retVal;
		}
		
		// 추가로 CMP 메시지 통신을 위한 소켓 생성
		// Exception ErrorCode : 
		// -8714 - Socket Fail or Create ksnet object Fail
		return initNet();
	}
	
	/**
	 * CMP 초기화 작업을 수행하는 메소드(인증서 갱신)
	 * 초기화 이후 ksnet 타입으로 생성된 net 필드 변수를 활용한 메세지 전송이 가능합니다.
	 * @param sCert - 자신의 인증서
	 * @param mLicense
	 * @param key
	 * @return 에러값 or 정상처리(0)
	 * @throws RSKSWException
	 */
	public int updateInit(RSKSWCertificate sCert, byte[] mLicense, byte[] key) throws RSKSWException {
		
		// 프리미티브 타입 인스턴스 셋팅
		byte[] mUser_Cert = sCert.getCertData();
		byte[] mUser_Key = sCert.getKeyData();
		byte[] decLic = getPwd(sCert, mLicense);
		
		// A license that cannot be recovered with this certificate stops the update before any
		// native call.
		if (decLic == null) {
			return -8501;
		}
		// The user key may be null and is then passed with length 0. The certificate data must not
		// be null.
		int retVal = KSNative.getInstance().cmpUpdateInit(decLic, decLic.length, mUser_Cert, mUser_Cert.length,
				mUser_Key, (mUser_Key == null) ? 0 : mUser_Key.length, key, (key != null) ? key.length : 0, mCaName, 256);
		if (retVal < 0) { // 에러 값일 경우 반환 한다
			return retVal;
		}

		// 추가로 CMP 메시지 통신을 위한 소켓 생성
		// Exception ErrorCode : 
		// -8714 - Socket Fail or Create ksnet object Fail
		return initNet();
	}
	
	/**
	 * 초기화 이후 부터 CMP 메시지를 처리하기 위한 메소드입니다.
	 * @return
	 */
	public int issueMain() {
		int retVal = 0; // 에러처리를 위한 값

		// 요청 메시지 전송
		retVal = __PKIMessage(21);
		if (retVal < 0) { // 에러값 -> 오류 처리
			return retVal;
		}

		// 위 요청 메시지에 대한 응답 처리
		retVal = __dPKIMessage(22);
		if (retVal < 0) { // 에러값 -> 오류 처리
			return retVal;
		}

		// 인증서 요청 메시지
		if ((mCertMode & 0xf) == RSKSWDefine.CERT_NEW) {
			retVal = __PKIMessage(0);

			if (retVal < 0) { // 에러값 -> 오류 처리
				return retVal;
			}
		} else {
			retVal = __PKIMessage(9);

			if (retVal < 0) { // 에러값 -> 오류 처리
				return retVal;
			}
		}

		// 위 인증서 요청 메시지에 대한 처리 결과(인증서 반환)
		if ((mCertMode & 0xf) == RSKSWDefine.CERT_NEW) {
			retVal = __dPKIMessage(1);

			if (retVal < 0) { // 에러값 -> 오류 처리
				return retVal;
			}
		} else {
			retVal = __dPKIMessage(10);

			if (retVal < 0) { // 에러값 -> 오류 처리
				return retVal;
			}
		}

		// 인증서 수신에 대한 통보확인 메시지
		retVal = __PKIMessage(19);
		if (retVal < 0) { // 에러값 -> 오류 처리
			return retVal;
		}
		
		try {
			// Without a user certificate the whole exchange counts as failed, and its error code
			// is returned.
			mCert = cmp.getUserCertFromServer();
		} catch (RSKSWException e) {
			return e.errorCode;
		}
		
		// The key-management certificate is optional. A failure is only logged, mKmCert keeps its
		// previous value, and the method still returns 0.
		try {
			mKmCert = cmp.getKmCertFromServer();
		} catch (RSKSWException e) {
			RSKSWLog.printStackTrace(e);
		}
		
		return 0; // 정상 처리 확인 : 에러 걸리지 않았을 경우 0
		
	}
	
	/**
	 * 초기화 이후 부터 CMP 메시지를 처리하기 위한 메소드 (갱신)
	 * @return
	 */
	public int updateMain() {
		int retVal = 0;	// 에러처리를 위한 값
		
		// 요청 메시지 전송
		retVal = __PKIMessage(21);
		if (retVal < 0) { // 에러값 -> 오류 처리
			return retVal;
		}
		
		// 위 요청 메시지에 대한 응답 처리
		retVal = __dPKIMessage(22);
		if (retVal < 0) { // 에러값 -> 오류 처리
			return retVal;
		}
		
		//사용자 인증서 갱신 메시지 
		retVal = __PKIMessage(7);
		if(retVal < 0){ //에러값 -> 오류 처리
			return retVal;
		}
		
		//위 사용자 인증서 갱신 메시지에 대한 처리 결과(인증서 반환)
		retVal = __dPKIMessage(8);
		if(retVal<0){ //에러값 -> 오류 처리
			return retVal;
		}
		
		// 인증서 수신에 대한 통보확인 메시지
		retVal = __PKIMessage(19);
		if (retVal < 0) { // 에러값 -> 오류 처리
			return retVal;
		}
		
		try {
			mCert = cmp.getUserCertFromServer();
		} catch (RSKSWException e) {
			return e.errorCode;
		}
		
		try {
			mKmCert = cmp.getKmCertFromServer();
		} catch (RSKSWException e) {
			RSKSWLog.printStackTrace(e);
		}
		
		return 0;// 정상 처리 확인 : 에러 걸리지 않았을 경우 0
	}

	/**
	 * 발급 과정을 마무리하고 개인키(및 키관리 개인키)를 수신한다
	 * @param mBio
	 * @param mCert
	 * @param mAuthnr_ID
	 * @param hsmName
	 * @return
	 */
	public int issueFinal(byte[] mBio, byte[] mCert, int mAuthnr_ID, String hsmName) {
		
		mAuthnrId = mAuthnr_ID;
		// 프리미티브 타입 인스턴스 셋팅
		RSKSWCertificate sCert = null;
		try{
			sCert = new RSKSWCertificate(mCert, null);
		} catch (RSKSWException e) {
			RSKSWLog.printStackTrace(e);
			return e.errorCode;
		}
		
		byte[] decBio = null;
		try {
			decBio = getPwd(sCert, mBio);
		} catch (RSKSWException e1) {
			RSKSWLog.printStackTrace(e1);
			return e1.errorCode;
		}


		// decBio is used without a null check, so getPwd must return a value or throw here.
		int retVal = KSNative.getInstance().cmpFinal(decBio, decBio.length, mAuthnrId, hsmName);

	    if(retVal < 0)//에러값 reject
	    	return retVal;
	    
	    // A result of 2 means a key-management private key is also waiting. It is fetched before
	    // the user key, and a failure there returns before mKey is set.
	    if(retVal == 2){
	    	//키관리 개인키 수신
			try {
				mKmKey = cmp.getKmKeyFromServer();// 키관리 개인키
			} catch (RSKSWException e) {
				RSKSWLog.printStackTrace(e);
				return e.errorCode;
			}
	    }
		try {
			mKey = cmp.getUserKeyFromServer();// 개인키
		} catch (RSKSWException e) {
			return e.errorCode;
		}
		
		// On success the positive result from cmpFinal is passed on, not 0.
		return retVal;
	}

	/**
	 * 갱신 과정을 마무리하고 개인키(및 키관리 개인키)를 수신한다
	 * @param mBio
	 * @param mCert
	 * @param mAuthnr_ID
	 * @param hsmName
	 * @return
	 */
	public int updateFinal(byte[] mBio, RSKSWCertificate mCert, int mAuthnr_ID, String hsmName) {

		mAuthnrId = mAuthnr_ID;
		
		byte[] decBio = null;
		try {
			decBio = getPwd(mCert, mBio);
		} catch (RSKSWException e1) {
			RSKSWLog.printStackTrace(e1);
			return e1.errorCode;
		}


		// Same sequence as issueFinal, but the caller supplies the certificate object directly.
		int retVal = KSNative.getInstance().cmpFinal(decBio, decBio.length, mAuthnrId, hsmName);

	    if(retVal < 0)//에러값 reject
	    	return retVal;
	    
	    if(retVal == 2){
	    	//키관리 개인키 수신
			try {
				mKmKey = cmp.getKmKeyFromServer();// 키관리 개인키
			} catch (RSKSWException e) {
				RSKSWLog.printStackTrace(e);
				return e.errorCode;
			}
	    }
		try {
			mKey = cmp.getUserKeyFromServer();// 개인키
		} catch (RSKSWException e) {
			return e.errorCode;
		}
	    
		return retVal;
	}
	
	public String getCmpError() {
		return cmp.getCmpError();
	}

    /**
	 * Socket Fail or Create ksnet object Fail ErrorCode : -8714
	 */
	private int initNet() { 
		try {
			// net must exist before any __PKIMessage or __dPKIMessage call. Both init methods
			// create it last, only after the native init succeeded.
			net = new KSNet(mIP, mPort);
			return 0;
		} catch (RSKSWException e) {
			RSKSWLog.printStackTrace(e);
			// Connection failure shares -8714 with receive failure in __dPKIMessage.
			return -8714;
		}
	}
	
	/**
	 * 인증서 발급받은 결과를 저장을 한다 (공개용 메소드)
	 * @return
	 */
	public int cmpSave() {
		RSKSWCertManager mCM = RSKSWCertManager.getInstance(mContext);
		
		// 바이오&PIN 미들웨어 저장
		try {
			if (IS_BIOPIN_MODE(certPwdMode.getId())) {
				// Both bio modes need a non-empty e1 and save the same way. An empty or null e1
				// returns -8075 without saving.
				if (e1 == null || e1.length == 0) return -8075;
				mCM.savePinBioCert(mCert, mKey, e1, mAuthnrId + 25856);

			} else if(IS_BIOLOCAL_MODE(certPwdMode.getId())) {
				if(e1 == null || e1.length == 0) return -8075;
				mCM.savePinBioCert(mCert, mKey, e1, mAuthnrId + 25856);
			// 일반 저장
			} else {
				// The key-management pair is saved only when a KM certificate was received. mKmKey
				// is set only when cmpFinal returned 2.
				if(mKmCert != null) {
					mCM.saveCert(mCert, mKey, mKmCert, mKmKey);
					
				} else {
					mCM.saveCert(mCert, mKey);
				}
			}
		} catch (RSKSWException e) {
			RSKSWLog.printStackTrace(e);
			return e.errorCode;
		} catch (IOException e) {
			RSKSWLog.printStackTrace(e);
			// Storage I/O failures are reported as -8051.
			return RSKSWDefine.ERR_STORAGE;
		}
		
		return 0;
	}
	
	///////////////////////////////////////////// CMP 사용 함수  ///////////////////////////////////////////////////////////
	
	/**
	 * PKIMessage를 ksnet으로 전송합니다.
	 * Exception ErrorCode : Sending Operation Error -8715
	 * 
	 * @param CMPMode - 메시지 규격(모드)
	 * @return 에러값(음수값) 혹은 정상처리(양수) 반환 합니다.
	 */
	public int __PKIMessage(int CMPMode) {
		int ret = 0;
		// The native call fills this fixed buffer and returns the message length, or a negative
		// error that is passed through unchanged.
		byte[] buf = new byte[6144];
		
		ret = KSNative.getInstance().cmp_PKIMessage(buf, CMPMode);
		if (ret < 0) {
			return ret;
		}

		try {
			// Copy out exactly ret bytes so the frame length matches the message, not the buffer.
			byte[] buffer = new byte[ret];
			System.arraycopy(buf, 0, buffer, 0, ret);
			
			tcpBasedSend(buffer);
		} catch (Exception e) {
			RSKSWLog.printStackTrace(e);
			
			return -8715;
		}
		// On success the sent message length is returned, so callers test only for negative
		// values.
		return ret;
	}

	/**
	 * Recv 메시지 처리 메소드(byte[])
	 * Exception ErrorCode : Recv Operation Error -8714
	 * 
	 * @param CMPMode - 메시지 규격(모드)
	 * @return 에러값(음수값) 혹은 정상처리(양수) 반환 합니다.
	 */
	public int __dPKIMessage(int CMPMode)  {
		byte[] buffer = null;
		
		try {
			buffer = tcpBasedRecv();
		} catch (Exception e) {
			RSKSWLog.printStackTrace(e);
			
			return -8714;
		}

		// buffer is never null here, because any receive failure has already returned -8714.
		return KSNative.getInstance().cmp_dPKIMessage(buffer, buffer.length, CMPMode);
	}
	
	public String cmpErrMsg() {
		byte[] buf = new byte[1024];

		KSNative.getInstance().cmpGetErrMsg(buf);
		String tmpErr = null;
		try {
			// trim() also strips the trailing NUL padding of the fixed 1024-byte buffer. The
			// result is null if EUC-KR is unavailable.
			tmpErr = new String(buf, "euc-kr").trim();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return tmpErr;
	}

	///////////////////////////////////////////// CMP 사용 함수  ///////////////////////////////////////////////////////////
	

	/**
	 * CMP용 Send 메소드 (4바이트 길이 + 1바이트 플래그 헤더를 붙여 전송)
	 * @param payload - 메시지 전송을 위한 전문
	 * @throws RSKSWException
	 * @throws IOException
	 */
	private void tcpBasedSend(byte[] payload) throws RSKSWException, IOException {
		// The length field includes the trailing flag byte. For example, a 300-byte payload gives
		// tmpLen 301 (0x12D), header 00 00 01 2D 00, and a 305-byte frame.
		int tmpLen = payload.length + 1;
		byte[] tmp = new byte[5];
		byte[] newPayload = new byte[payload.length + 5];
		
		// Only these CA codes get the length-plus-flag framing. Any other mCaName throws before
		// anything is written.
		if (mCaName == 200 || mCaName == 400 || KSCmp.IS_SIGNKOREA(mCaName)) {
			tmp[0] = (byte) ((tmpLen >>> 24) & 0xff);
			tmp[1] = (byte) ((tmpLen >>> 16) & 0xff);
			tmp[2] = (byte) ((tmpLen >>> 8) & 0xff);
			tmp[3] = (byte) (tmpLen & 0xff);
			tmp[4] = 0;
		} else {
			throw new RSKSWException("Not supported CA : " + mCaName);
		}

		System.arraycopy(tmp, 0, newPayload, 0, 5);
		System.arraycopy(payload, 0, newPayload, 5, payload.length);

		net.write(newPayload);
	}

	/**
	 * CMP용 recieve  메소드
	 * @return - 읽어들인 메시지
	 * @throws IOException
	 * @throws RSKSWException
	 */
	private byte[] tcpBasedRecv() throws RSKSWException, IOException {
		byte[] tmp = new byte[5]; 
		net.readFully(tmp);
		
		// The 4-byte big-endian length counts the flag byte as well as the body, so it must be at
		// least 1. The fifth header byte is read but never checked. Lengths above 32768 are
		// rejected before any allocation, so the body is at most 32767 bytes.
		int len = (tmp[0] << 24 & 0xff000000) + (tmp[1] << 16 & 0xff0000) + (tmp[2] << 8 & 0xff00) + (tmp[3] & 0xff);
		if (len < 1 || len > 32768) {
			throw new RSKSWException("Invalid data length : " + len);
		}
		
		// Drop the flag byte from the count. For example, a header of 00 00 01 2D means 301, so
		// 300 body bytes follow. A length of 1 yields an empty body.
		len -= 1;
		byte[] retVal = new byte[len];
	    net.readFully(retVal);
		
		return retVal;
	}
	
}
