/*
 * Wraps the platform "AndroidKeyStore" provider. The constructor loads the store once, and every
 * later call works on that single loaded KeyStore field. Lookups and deletions go by exact alias
 * or by alias prefix. Symmetric keys are generated straight into the store under the caller's
 * alias, with algorithm, block mode and padding taken from CryptoPreferences. Checked JCA
 * exceptions are translated: a bad call or an uninitialised store becomes
 * IllegalImplementException, and a missing provider or algorithm becomes
 * UnprocessableEnvironmentException.
 */
package org.alvivik.mobile.authenticator.data.source;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Calendar;
import java.util.Enumeration;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.security.auth.x500.X500Principal;

import org.alvivik.mobile.cryptoutil.CryptoPreferences;
import org.alvivik.mobile.exception.IllegalImplementException;
import org.alvivik.mobile.exception.UnprocessableEnvironmentException;

public class AndroidKeyStoreDAO {
  /**
   * The single loaded Android KeyStore; every method reads, creates and deletes device-held keys
   * through it.
   */
  private final KeyStore keyStore;

  /**
   * Any failure to get or load the provider surfaces as UnprocessableEnvironmentException, so a
   * constructed object holds a loaded store.
   */
  public AndroidKeyStoreDAO() throws IllegalImplementException, UnprocessableEnvironmentException {
    try {
      keyStore = KeyStore.getInstance("AndroidKeyStore");
      if (keyStore == null) {
        throw new KeyStoreException("keyStore is allocated null");
      }

      // The store must be loaded before aliases, entries or deletions work; the Android provider
      // takes a null stream because there is no file to read.
      keyStore.load(null);
    } catch (IllegalArgumentException | KeyStoreException | CertificateException |
             NoSuchAlgorithmException | IOException e) {
      throw new UnprocessableEnvironmentException("AndroidKeyStore 이용 불가능", e);
    }
  }

  public boolean containsAlias(String alias) throws IllegalImplementException {
    try {
      if (keyStore == null) {
        throw new IllegalImplementException("KeyStore 미초기화 - keyStore is null");
      }
      return keyStore.containsAlias(alias);
    } catch (KeyStoreException e) {
      throw new IllegalImplementException("KeyStore 미초기화", e);
    }
  }

  /**
   * Matches by plain startsWith and returns at the first hit, so the caller must include the
   * separator: prefix "A_" matches alias "A_x" but not "AB_x"; an empty store gives false.
   */
  public boolean containsAliasStartWith(String organCategory) throws IllegalImplementException {
    try {
      for (Enumeration<String> enumeration = keyStore.aliases(); enumeration.hasMoreElements();) {
        String aliasInKeyStore = enumeration.nextElement();
        if (aliasInKeyStore.startsWith(organCategory)) {
          return true;
        }
      }
      return false;
    } catch (NullPointerException | KeyStoreException e) {
      throw new IllegalImplementException("KeyStore 미초기화", e);
    }
  }

  public SecretKey generateSymkey(String alias)
      throws IllegalImplementException, UnprocessableEnvironmentException {
    try {
      KeyGenerator keyGenerator = KeyGenerator.getInstance(
            CryptoPreferences.getSymmetricAlgorithm(),
            "AndroidKeyStore");
      // The key is created inside the Android KeyStore under alias, limited to encrypt and decrypt
      // with the configured block mode and padding; the returned SecretKey refers to that stored
      // key.
      KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(alias,
          KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
          .setBlockModes(CryptoPreferences.getSymmetricMode())
          .setEncryptionPaddings(CryptoPreferences.getSymetricPadding())
          // 호출 측에서 지정한 IV 사용을 허용
          .setRandomizedEncryptionRequired(false)
          .build();
      keyGenerator.init(spec);
      return keyGenerator.generateKey();
    } catch (NullPointerException | InvalidAlgorithmParameterException e) {
      throw new IllegalImplementException("잘못된 파라메터(alg="+CryptoPreferences
          .getSymmetricAlgorithm() + "/" + CryptoPreferences.getSymmetricMode()
          + "/"+CryptoPreferences.getSymetricPadding() + ") 전달", e);
    } catch (IllegalArgumentException | NoSuchProviderException e) {
      throw new UnprocessableEnvironmentException("AndroidKeyStore 이용 불가능", e);
    } catch (NoSuchAlgorithmException e) {
      throw new UnprocessableEnvironmentException("알고리즘 미지원", e);
    }
  }

  public KeyPair generateAsymkey(Context context, String alias)
      throws IllegalImplementException, UnprocessableEnvironmentException {

    // Certificate validity runs from the current instant to the same instant 50 years later.
    Calendar start = Calendar.getInstance();
    Calendar end = Calendar.getInstance();
    end.add(Calendar.YEAR, 50);

    // The RSA pair gets a self-signed certificate whose subject is "CN=" plus the alias and whose
    // serial number is fixed at 10.
    KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
        .setAlias(alias)
        .setSubject(new X500Principal("CN=" + alias))
        .setSerialNumber(BigInteger.TEN).setStartDate(start.getTime()).setEndDate(end.getTime())
        .build();

    KeyPairGenerator generator;

    try {
      generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
      generator.initialize(spec);
      return generator.generateKeyPair();
    } catch (IllegalArgumentException | NoSuchProviderException e) {
      throw new UnprocessableEnvironmentException("AndroidKeyStore 이용 불가능", e);
    } catch (InvalidAlgorithmParameterException | NoSuchAlgorithmException e) {
      throw new UnprocessableEnvironmentException("알고리즘 미지원", e);
    }
  }

  public KeyStore.Entry getEntry(String alias)
      throws IllegalImplementException, UnprocessableEnvironmentException {
    try {
      // Android KeyStore entries need no protection parameter, hence null; KeyStore.getEntry
      // returns null for an unknown alias, which is why KeyStoreService checks containsAlias
      // before calling this.
      return keyStore.getEntry(alias, null);
    } catch (NullPointerException | UnrecoverableEntryException e) {
      throw new IllegalImplementException("잘못된 파라메터(alias=" + alias + ") 전달", e);
    } catch (KeyStoreException e) {
      throw new IllegalImplementException("KeyStore 미초기화", e);
    } catch (NoSuchAlgorithmException e) {
      throw new UnprocessableEnvironmentException("알고리즘 미지원", e);
    }
  }

  public void removeEntry(String alias) throws IllegalImplementException {
    try {
      keyStore.deleteEntry(alias);
    } catch (KeyStoreException e) {
      throw new IllegalImplementException("KeyStore 미초기화", e);
    }
  }

  public void removeEntryStartWith(String organCategory) throws IllegalImplementException {
    try {
      // Deletes every alias with the given prefix; with no match it does nothing and raises no
      // error.
      for (Enumeration<String> enumeration = keyStore.aliases(); enumeration.hasMoreElements();) {
        String aliasInKeyStore = enumeration.nextElement();
        if (aliasInKeyStore.startsWith(organCategory)) {
          keyStore.deleteEntry(aliasInKeyStore);
        }
      }
    } catch (KeyStoreException e) {
      throw new IllegalImplementException("KeyStore 미초기화", e);
    }
  }

}
