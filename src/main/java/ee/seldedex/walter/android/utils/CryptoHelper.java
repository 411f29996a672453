/*
 * Encrypts and decrypts strings with a key derived from a password. setPassword must run before
 * encrypt or decrypt, and every later call shares the key it builds. Each call creates a new
 * Cipher with the fixed salt and the iteration count taken from the strength. Text is therefore
 * decrypted only with the same password and strength it was encrypted with. Cipher failures reach
 * callers as CryptoHelperException, carrying the cause's message.
 */
package ee.seldedex.walter.android.utils;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import android.util.Base64;

/**
 * Password-based symmetric encryption of short texts, such as a sync account's password keyed by
 * the account name. Encrypted text is Base64.
 */
public class CryptoHelper {

	private static final String ALGORITHM = "PBEWithMD5AndDES";
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final byte[] SALT = { (byte) 0x57, (byte) 0xa1, (byte) 0x3e, (byte) 0x0c,
			(byte) 0x8b, (byte) 0x44, (byte) 0xd2, (byte) 0x19 };

	/**
	 * Key-derivation rounds, a thousand for each step of the strength given.
	 */
	private final int iterations;
	private SecretKey key;

	public CryptoHelper(int strength) {
		// For example, strength 2 gives 2000 rounds; decryption needs the same strength that was
		// used for encryption.
		this.iterations = 1000 * strength;
	}

	public void setPassword(String password) {
		try {
			key = SecretKeyFactory.getInstance(ALGORITHM).generateSecret(
					new PBEKeySpec(password.toCharArray()));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public String encrypt(String plain) throws CryptoHelperException {
		return Base64.encodeToString(run(Cipher.ENCRYPT_MODE, plain.getBytes(UTF8)), Base64.NO_WRAP);
	}

	public String decrypt(String encrypted) throws CryptoHelperException {
		return new String(run(Cipher.DECRYPT_MODE, Base64.decode(encrypted, Base64.NO_WRAP)), UTF8);
	}

	private byte[] run(int mode, byte[] input) throws CryptoHelperException {
		// Without setPassword, the call fails here with a clear message instead of inside the
		// cipher.
		if (key == null) {
			throw new CryptoHelperException("No password set.");
		}
		try {
			Cipher cipher = Cipher.getInstance(ALGORITHM);
			cipher.init(mode, key, new PBEParameterSpec(SALT, iterations));
			return cipher.doFinal(input);
		} catch (GeneralSecurityException e) {
			throw new CryptoHelperException(e.getMessage());
		}
	}

	public static class CryptoHelperException extends Exception {

		private static final long serialVersionUID = -3154436237391637203L;

		public CryptoHelperException(String message) {
			super(message);
		}
	}
}
