package com.dorroren.colorsensemaster;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * SharedPreferences wrapper to save encrypted data to preferences.
 * This will work for Strings, ints and longs.
 * You can also choose to encrypt the keys.
 */
public class EncryptedPreferences {
	
	private static EncryptedPreferences instance = null;
	private final SharedPreferences prefs;
	private final boolean encrypted;
	private final Cipher encryptCipher;
	private final Cipher decryptCipher;
	private final Cipher keyCipher;

	public EncryptedPreferences(Context context, String spreName, String key, boolean bCrypted) {
		// Get the preferences
		try {
			encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			keyCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			initCiphers(key);
			prefs = context.getSharedPreferences(spreName, Context.MODE_PRIVATE);
			encrypted = bCrypted;
		} catch (GeneralSecurityException e) {
			throw new EncryptionException(e);
		} catch (UnsupportedEncodingException e) {
			throw new EncryptionException(e);
		}
	}
	
	public void clear2() {
		prefs.edit().clear().commit();
	}

    /**
     * Singleton constructor, creates and returns an encrypted preference 
     * @param spreName Encrypted preference name
     * @return The shared instance
     */
    public static EncryptedPreferences getInstance(Context context, String spreName) {
		if (null == instance) {
			instance = new EncryptedPreferences(context, spreName, spreName + "Key", true);
		}
		return instance;
	}

	private static byte[] doCipher(Cipher ciph, byte[] rawKey) {
        byte[] byRet = null;
		try {
			byRet = ciph.doFinal(rawKey);
		} catch (Exception e) {
			throw new EncryptionException(e);
		}
		return byRet;
	}

	private void putEncrypted(String strKey, String strVal) {
		String strEnc = encryptString(strVal, encryptCipher);
		prefs.edit().putString(strKey, strEnc).commit();
	}

    /**
     * Encrypts a preference key if key encryption is enabled
     * @param strKey Plain key
     * @return The key as stored in the preferences
     */
	private String encryptKey(String strKey) {
		return encrypted ? encryptString(strKey, keyCipher) : strKey;
	}

    /**
     * Encrypts a string and encodes it as Base64
     * @param strKey Input string 
     * @param cipher Cipher to use
     * @return Base64 text of the encrypted bytes
     */
	protected String encryptString(String strKey, Cipher cipher) {
        byte[] byConverted = null;
		try {
			byConverted = doCipher(cipher, strKey.getBytes("UTF-8"));
            return Base64.encodeToString(byConverted, Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			throw new EncryptionException(e);
		}
	}

	@SuppressWarnings("serial")
	public static class EncryptionException extends RuntimeException {
		
		public EncryptionException(Throwable e) {
			super(e);
		}
	}

	protected IvParameterSpec createIv() {
		byte[] iv = new byte[encryptCipher.getBlockSize()];
		System.arraycopy("fldsjfodasjifudslfjdsaofshaufihadsf".getBytes(), 0, iv, 0, encryptCipher.getBlockSize());
		return new IvParameterSpec(iv);
	}

	protected void initCiphers(String secretKey) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException {
		IvParameterSpec ivParams = createIv();
		SecretKeySpec secFinalKey = deriveKey(secretKey);
		encryptCipher.init(Cipher.ENCRYPT_MODE, secFinalKey, ivParams);
		decryptCipher.init(Cipher.DECRYPT_MODE, secFinalKey, ivParams);
		keyCipher.init(Cipher.ENCRYPT_MODE, secFinalKey);
	}

    /**
     * Encrypted put    
     */
	public void putInt(String strKey, int iVal) {
		putEncrypted(encryptKey(strKey), Integer.toString(iVal));		
	}
    /**
     * Encrypted put
     */
	public void putLong(String strKey, long lVal) {
		putEncrypted(encryptKey(strKey), Long.toString(lVal));
	}
    /**
     * Encrypted put
     */
	public void putString2(String strKey, String strVal) {
		if (null == strVal) {
			prefs.edit().remove( encryptKey(strKey) ).commit();
		} else {
			putEncrypted(encryptKey(strKey), strVal);
		}
	}
    /**
     * Encrypted get
     */
	public int getInt(String strKey, int iDef) {
		return prefs.contains(encryptKey(strKey)) ? Integer.parseInt(decryptString(prefs.getString(encryptKey(strKey), ""))) : iDef;
	}
    /**
     * Encrypted get
     */
	public long getLong(String strKey, long lDef) {
		return prefs.contains(encryptKey(strKey)) ? Long.parseLong(decryptString(prefs.getString(encryptKey(strKey), ""))) : lDef;
	}
    /**
     * Encrypted get
     */
	public String getString(String strKey, String strDef) {
		return prefs.contains(encryptKey(strKey)) ? decryptString(prefs.getString(encryptKey(strKey), "")) : strDef;
	}


	protected SecretKeySpec deriveKey(String sMaterial) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        byte[] byNonce = sha256(sMaterial);
		return new SecretKeySpec(byNonce, "AES/CBC/PKCS5Padding");
	}
    /**
     * Commits an empty edit; values are already committed when written
     */
	public void commit2() {
		prefs.edit().commit();
	}

	/**
	 * SHA-256 hash of a string
	 * @param sec Key material
	 * @return Hash bytes
	 * @throws UnsupportedEncodingException If UTF-8 is not supported
	 * @throws NoSuchAlgorithmException If SHA-256 is not available
	 */
	protected byte[] sha256(String sec) throws UnsupportedEncodingException, NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("SHA-256");

		// Make sure the digest starts with a clean slate
		md.reset();
		return md.digest(sec.getBytes("UTF-8"));
	}

	/**
	 * Removes an entry from the preferences
	 * @param strKey Key to be removed
	 */
	public void remove2(String strKey) {
		prefs.edit().remove(encryptKey(strKey)).commit();
	}

	/**
	 * Decodes Base64 text and decrypts it.
	 * @param strPlain Encrypted Base64 text
	 * @return Plain text in UTF-8 format
	 */
	protected String decryptString(String strPlain) {
		byte[] byDecryptMe = Base64.decode(strPlain, Base64.NO_WRAP);
		byte[] byFinal = doCipher(decryptCipher, byDecryptMe);
		try {
			return new String(byFinal, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new EncryptionException(e);
		}
	}
}
