/*
 * Verifies a drawn pattern and, on success, returns authentication token bytes. The constructor
 * builds two key-name prefixes from useMode, organCode and pwdInfoCode, inject supplies
 * KeyStoreService, and process takes one of three paths: "dotp" mode, a legacy scheme where the
 * KeyStore alias itself is derived from the pattern, or the current scheme under the "fidoKey"
 * alias. In the non-legacy paths, stored hex preferences are decrypted twice, first with a
 * KeyStore key and then with an AES key derived from salt and drawing, and the decrypted pattern
 * is compared with the drawing. recycle zeroes the copied secrets afterwards.
 */
package org.alvivik.mobile.authenticator.domain.task;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.alvivik.mobile.CommonPreferences;
import org.alvivik.mobile.CommonRepository;
import org.alvivik.mobile.authenticator.AuthenticatorDebug;
import org.alvivik.mobile.authenticator.data.service.KeyStoreService;
import org.alvivik.mobile.authenticator.exception.PatternNotExistException;
import org.alvivik.mobile.authenticator.exception.PatternNotMatchException;
import org.alvivik.mobile.authenticator.util.AuthenticatorCryptoUtil;
import org.alvivik.mobile.cryptoutil.CryptoPreferences;
import org.alvivik.mobile.cryptoutil.exception.CryptoException;
import org.alvivik.mobile.cryptoutil.util.CryptoUtil;
import org.alvivik.mobile.domain.task.OnTaskFinishListener;
import org.alvivik.mobile.domain.task.Task;
import org.alvivik.mobile.exception.IllegalImplementException;
import org.alvivik.mobile.exception.UnprocessableEnvironmentException;
import org.alvivik.mobile.util.StringUtil;

public class PatternAuthTask extends Task<byte[]> {
  private KeyStoreService keyStoreService;
  private Context context;
  private String category;
  private String organCode;
  private String useMode;
  private String oldCategory;
  private byte[] authKeySalt;
  private byte[] userDrawValues;
  /**
   * When true, failures caught by process's verification catch blocks call cleanSymmetricKey,
   * wiping the matching prefix's KeyStore keys and "pattern" preferences.
   */
  private boolean cleanOnFailure = false;

  public PatternAuthTask(Context context, String useMode, String organCode, String pwdInfoCode,
                         byte[] authKeySalt, byte[] userDrawValues, boolean cleanOnFailure,
                         OnTaskFinishListener<byte[]> onTaskFinishListener) {
    super(onTaskFinishListener);
    this.context = context;
    this.useMode = useMode;
    // With organCode "A" and pwdInfoCode "1", oldCategory is "A_1" for the legacy scheme, and with
    // useMode "dotp" category is "dotp_A_1", giving alias "dotp_A_1_dotpKey" and preference
    // "dotp_A_1patternDotpToken".
    this.oldCategory = organCode + "_" + pwdInfoCode;
    this.category = useMode + "_" + organCode + "_" + pwdInfoCode;
    this.organCode = organCode;
    // Both arrays are copied, so recycle zeroes only the task's copies and never the caller's
    // arrays.
    this.authKeySalt = new byte[authKeySalt.length];
    System.arraycopy(authKeySalt, 0, this.authKeySalt, 0, authKeySalt.length);
    this.userDrawValues = new byte[userDrawValues.length];
    System.arraycopy(userDrawValues, 0, this.userDrawValues, 0, userDrawValues.length);
    this.cleanOnFailure = cleanOnFailure;
  }

  @Override
  public void inject(HashMap dependency) {
    // process dereferences keyStoreService with no null check, so the map must hold an instance
    // under "KeyStoreService" before process runs.
    keyStoreService = (KeyStoreService) dependency.get("KeyStoreService");
  }

  @Override
  protected byte[] process() throws IllegalImplementException, UnprocessableEnvironmentException,
      CryptoException, PatternNotExistException, PatternNotMatchException {
    // Fresh copies in a fixed order, salt then drawing, which is the input handed to makeAesKey
    // and makeAuthKey.
    byte[][] inputs = new byte[2][];
    inputs[0] = new byte[authKeySalt.length];
    inputs[1] = new byte[userDrawValues.length];

    System.arraycopy(authKeySalt, 0, inputs[0], 0, authKeySalt.length);
    System.arraycopy(userDrawValues, 0, inputs[1], 0, userDrawValues.length);

    if ("dotp".equals(useMode)) {
      String dotpKeyName = "dotpKey";
      // existKey also returns true when only another key with this category prefix exists;
      // getSymmetricKey then throws PatternNotMatchException, and since that call sits before the
      // try, no cleanup runs.
      if (!keyStoreService.existKey(category, dotpKeyName)) {
        throw new PatternNotExistException("패턴 암호화키(alias=" + category + "_" + dotpKeyName
            + ") 미존재");
      }
      byte[] aesKey = AuthenticatorCryptoUtil.makeAesKey(inputs);
      SecretKeySpec aesKeySpec = new SecretKeySpec(aesKey,
          CryptoPreferences.getSymmetricAlgorithm());
      SecretKey dotpKey = keyStoreService.getSymmetricKey(category, dotpKeyName);
      // Both the random value here and the pattern below are stored as hex that is decrypted first
      // with dotpKey and then with the AES key derived from salt and drawing.
      String randomValuePrefName = category + "patternDotpDvcToken";
      String randomValueStr = keyStoreService.getPreference(randomValuePrefName);
      byte[] randomValueByteWithAES = StringUtil.hexStringToByteArray(randomValueStr);
      AuthenticatorDebug.print("[getPreference: " + randomValuePrefName + ": "
          + randomValueStr + "]");

      try {
        // Any CryptoException from either decryption becomes PatternNotMatchException; because it
        // is thrown from a catch clause, it bypasses the later cleanup catches.
        byte[] randomValueByte = CryptoUtil.symmetricDecrypt(aesKeySpec,
            CryptoUtil.symmetricDecrypt(dotpKey, randomValueByteWithAES));
        String randomValue = new String(randomValueByte, CommonPreferences.getEncoding());

        // query pattern
        String patternValuePrefName = category + "patternDotpToken";
        String patternValueStr = keyStoreService.getPreference(patternValuePrefName);
        byte[] patternValueByteWithAES = StringUtil.hexStringToByteArray(patternValueStr);
        AuthenticatorDebug.print("[getPreference: " + patternValuePrefName + ": "
            + patternValueStr + "]");

        byte[] patternValueByte = CryptoUtil.symmetricDecrypt(aesKeySpec,
            CryptoUtil.symmetricDecrypt(dotpKey, patternValueByteWithAES));

        // A decryption that succeeds but yields bytes different from the drawing fails here; this
        // exception is caught by the generic catch below, so with cleanOnFailure it wipes
        // category.
        if (!Arrays.equals(userDrawValues, patternValueByte)) {
          throw new PatternNotMatchException("패턴 불일치");
        }

        // verify success
        return AuthenticatorCryptoUtil.makeAuthToken(context, randomValue, userDrawValues);
      } catch (CryptoException e) {
        throw new PatternNotMatchException("패턴 불일치");
      } catch (UnsupportedEncodingException e) {
        // Raised when the charset from CommonPreferences.getEncoding is unsupported; after
        // optional cleanup it is reported as an environment problem.
        if (cleanOnFailure) {
          keyStoreService.cleanSymmetricKey(category);
        }
        CommonRepository.getLogUtil().error("패턴 인증중 오류 발생", e);
        throw new UnprocessableEnvironmentException("알고리즘 미지원 - " + e.getMessage());
      } catch (Exception e) {
        if (cleanOnFailure) {
          keyStoreService.cleanSymmetricKey(category);
        }
        throw e;
      }
    } // "dotp".equals(useMode)

    String authKeyNameInKeyStore;
    // Decides which prefix the catches wipe; it stays false if makeAuthKey or existKey throws, so
    // category is cleaned in that case.
    boolean oldKeyExist = false;
    try {
      // In the legacy scheme, the alias suffix is derived from salt and drawing, so a different
      // drawing looks up a different alias under oldCategory.
      authKeyNameInKeyStore = new String(AuthenticatorCryptoUtil.makeAuthKey(inputs),
          CommonPreferences.getEncoding());
      // If only other "A_1_"-prefixed aliases exist, this still returns true and getSymmetricKey
      // below throws PatternNotMatchException; the outer catch then wipes oldCategory when
      // cleanOnFailure is set.
      oldKeyExist = keyStoreService.existKey(oldCategory, authKeyNameInKeyStore);

      if (oldKeyExist) {
        // 기존 알고리즘으로 인증하는 것임
        AuthenticatorDebug.print("[기존 인증 알고리즘 key 존재: " + oldCategory
            + ", 사용자가 입력한 패턴: " + oldCategory + "_" + authKeyNameInKeyStore + "]");

        SecretKey secretKey = keyStoreService.getSymmetricKey(oldCategory, authKeyNameInKeyStore);

        String fidoTokenKeyName = oldCategory + "patternFidoToken";
        String fidoTokenByteWithAESStr = keyStoreService.getPreference(fidoTokenKeyName);
        byte[] fidoTokenByteWithAES = StringUtil.hexStringToByteArray(fidoTokenByteWithAESStr);
        // On legacy success, the stored FIDO token is decrypted with the pattern-named KeyStore
        // key and returned directly, without makeAuthToken.
        return CryptoUtil.symmetricDecrypt(secretKey, fidoTokenByteWithAES);
      } else {
        AuthenticatorDebug.print("[기존 인증 알고리즘 key 존재하지 않음: " + oldCategory + "_" + authKeyNameInKeyStore + "]");

        String fidoKeyName = "fidoKey";
        // Unlike in the dotp path, this PatternNotExistException is inside the outer try, so it
        // also triggers cleanup of category when cleanOnFailure is set.
        if (!keyStoreService.existKey(category, fidoKeyName)) {
          throw new PatternNotExistException("패턴 암호화키(alias=" + category + "_" + fidoKeyName
              + ") 미존재");
        }
        byte[] aesKey = AuthenticatorCryptoUtil.makeAesKey(inputs);
        SecretKeySpec aesKeySpec = new SecretKeySpec(aesKey,
            CryptoPreferences.getSymmetricAlgorithm());
        SecretKey fidoKey = keyStoreService.getSymmetricKey(category, fidoKeyName);
        String randomValuePrefName = category + "patternFidoDvcToken";
        String randomValueStr = keyStoreService.getPreference(randomValuePrefName);
        byte[] randomValueByteWithAES = StringUtil.hexStringToByteArray(randomValueStr);
        AuthenticatorDebug.print("[getPreference: " + randomValuePrefName + ": "
            + randomValueStr + "]");

        try {
          byte[] randomValueByte = CryptoUtil.symmetricDecrypt(aesKeySpec,
              CryptoUtil.symmetricDecrypt(fidoKey, randomValueByteWithAES));
          String randomValue = new String(randomValueByte, CommonPreferences.getEncoding());

          // query pattern
          String patternValuePrefName = category + "patternFidoToken";
          String patternValueStr = keyStoreService.getPreference(patternValuePrefName);
          byte[] patternValueByteWithAES = StringUtil.hexStringToByteArray(patternValueStr);
          AuthenticatorDebug.print("[getPreference: " + patternValuePrefName + ": "
              + patternValueStr + "]");

          byte[] patternValueByte = CryptoUtil.symmetricDecrypt(aesKeySpec,
              CryptoUtil.symmetricDecrypt(fidoKey, patternValueByteWithAES));

          if (!Arrays.equals(userDrawValues, patternValueByte)) {
            throw new PatternNotMatchException("패턴 불일치");
          }

          // verify success
          return AuthenticatorCryptoUtil.makeAuthToken(context, randomValue, userDrawValues);
        } catch (CryptoException e) {
          // This converted exception leaves the inner try and reaches the outer generic catch, so
          // here a decryption failure also triggers cleanup, unlike in the dotp path.
          throw new PatternNotMatchException("패턴 불일치");
        }
      }
    } catch (UnsupportedEncodingException e) {
      if (cleanOnFailure) {
        if (oldKeyExist) {
          keyStoreService.cleanSymmetricKey(oldCategory); // 기존 시작값으로 지움
        } else {
          keyStoreService.cleanSymmetricKey(category);
        }
      }
      CommonRepository.getLogUtil().error("패턴 인증중 오류 발생", e);
      throw new UnprocessableEnvironmentException("알고리즘 미지원 - " + e.getMessage());
    } catch (Exception e) {
      if (cleanOnFailure) {
        if (oldKeyExist) {
          keyStoreService.cleanSymmetricKey(oldCategory);
        } else {
          keyStoreService.cleanSymmetricKey(category);
        }
      }
      throw e;
    }

  }

  /**
   * Zeroes the task's salt and drawing copies and drops all references before Task's own
   * recycling; after this, process would fail on the null keyStoreService.
   */
  @Override
  protected void recycle() {
    keyStoreService = null;
    category = null;
    organCode = null;

    if (authKeySalt != null) {
      Arrays.fill(authKeySalt, (byte) 0x00);
    }
    if (userDrawValues != null) {
      Arrays.fill(userDrawValues, (byte) 0x00);
    }

    context = null;
    useMode = null;
    oldCategory = null;

    super.recycle();
  }
}
