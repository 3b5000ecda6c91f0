package org.alvivik.mobile.authenticator.data.service;

import android.content.Context;

import java.security.KeyStore;

import javax.crypto.SecretKey;

import org.alvivik.mobile.CommonRepository;
import org.alvivik.mobile.authenticator.data.source.AndroidKeyStoreDAO;
import org.alvivik.mobile.authenticator.exception.PatternNotExistException;
import org.alvivik.mobile.authenticator.exception.PatternNotMatchException;
import org.alvivik.mobile.cryptoutil.exception.CryptoException;
import org.alvivik.mobile.data.source.SharedPreferenceDAO;
import org.alvivik.mobile.exception.IllegalImplementException;
import org.alvivik.mobile.exception.UnprocessableEnvironmentException;

/**
 * Each KeyStore key is stored under the alias "category_alias", and each preference name is the
 * category followed by "pattern...". cleanSymmetricKey wipes a whole category by these prefixes,
 * which leave alone a category whose name merely begins with this one.
 */
public class KeyStoreService {
  private final AndroidKeyStoreDAO androidKeyStoreDAO;
  private final SharedPreferenceDAO sharedPreferenceDAO;
  private static final String PREF_AESKEY_POSTFIX = "_AES";

  public KeyStoreService(AndroidKeyStoreDAO androidKeyStoreDAO, SharedPreferenceDAO sharedPreferenceDAO) {
    this.androidKeyStoreDAO = androidKeyStoreDAO;
    this.sharedPreferenceDAO = sharedPreferenceDAO;
  }

  public String getPreference(String key) {
    // "" is passed as the fallback value for a missing preference.
    return sharedPreferenceDAO.read(key, "");
  }

  public void setPreference(String key, String value) {
    sharedPreferenceDAO.edit(key, value);
  }

  public SecretKey setSymmetricKey(Context context, String category, String alias)
      throws IllegalImplementException, UnprocessableEnvironmentException, CryptoException {
    String keyAlias = category + "_" + alias;

    // 기존에 생성된 키가 있으면 제거 후 새로 생성한다
    androidKeyStoreDAO.removeEntryStartWith(category + "_");

    return androidKeyStoreDAO.generateSymkey(keyAlias);
  }

  public SecretKey getSymmetricKey(String category, String alias)
      throws IllegalImplementException, UnprocessableEnvironmentException, CryptoException,
          PatternNotMatchException, PatternNotExistException {
    // For example, category "dotp_X_P" with alias "dotpKey" gives "dotp_X_P_dotpKey".
    String keyAlias = category + "_" + alias;

    // 키가 없으면 PatternNotExist 예외 발생, 해당 카테고리(organ_패턴타입)의 다른 키가 있으면 PatternNotMatch 예외 발생
    if (!androidKeyStoreDAO.containsAlias(keyAlias)) {
      if (androidKeyStoreDAO.containsAliasStartWith(category + "_")) {
        throw new PatternNotMatchException("패턴 암호화키(alias=" + keyAlias + ") 불일치");
      } else {
        throw new PatternNotExistException("패턴 암호화키(alias=" + keyAlias + ") 미존재");
      }
    }

    KeyStore.Entry entry = androidKeyStoreDAO.getEntry(keyAlias);
    // The cast holds for entries made by generateSymkey. Any other entry type under this alias
    // throws ClassCastException.
    return ((KeyStore.SecretKeyEntry)entry).getSecretKey();
  }

  public void deleteSymmetricKey(String category, String alias)
      throws IllegalImplementException, PatternNotMatchException, PatternNotExistException {
    String keyAlias = category + "_" + alias;

    // 키가 없으면 PatternNotExist 예외 발생, 해당 카테고리(organ_패턴타입)의 다른 키가 있으면 PatternNotMatch 예외 발생
    if (!androidKeyStoreDAO.containsAlias(keyAlias)) {
      if (androidKeyStoreDAO.containsAliasStartWith(category + "_")) {
        throw new PatternNotMatchException("패턴 암호화키(alias=" + keyAlias + ") 불일치");
      } else {
        throw new PatternNotExistException("패턴 암호화키(alias=" + keyAlias + ") 미존재");
      }
    }

    androidKeyStoreDAO.removeEntry(keyAlias);
  }

  public void cleanSymmetricKey(String category) throws IllegalImplementException {
    androidKeyStoreDAO.removeEntryStartWith(category + "_");
    sharedPreferenceDAO.removeStartWith(category + "pattern");
  }

  /**
   * True does not mean the exact alias exists: any other key in the category also gives true.
   * getSymmetricKey then tells the cases apart by throwing PatternNotMatchException.
   */
  public boolean existKey(String category, String alias) throws IllegalImplementException {
    String keyAlias = category + "_" + alias;

    // 지정한 키가 없는 경우 해당 카테고리(organ_패턴타입)의 다른 키가 있는지 확인하기 위함
    if (!androidKeyStoreDAO.containsAlias(keyAlias)) {
      if (androidKeyStoreDAO.containsAliasStartWith(category + "_")) {
        CommonRepository.getLogUtil().info("사용자가 입력한 키: " + keyAlias + "와 불일치하고 "
            + category + "로 시작하는 다른 키가 존재함]");
        return true;
      } else {
        return false;
      }
    }
    return true;
  }
}
