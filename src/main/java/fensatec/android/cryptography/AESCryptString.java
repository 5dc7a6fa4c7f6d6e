package fensatec.android.cryptography;

import java.security.SecureRandom;

import javax.crypto.Cipher;

/** Encrypts text, and the service stand-in's page files, with the scheme of AESCrypt. */
public class AESCryptString {
	public byte[] encryptToByte(String text) throws Exception {
		return encrypt(text.getBytes("UTF-8"));
	}

	/** Encrypts data with a new random IV, which goes before the cipher text. */
	public static byte[] encrypt(byte[] data) throws Exception {
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		byte[] cipherText = AESCrypt.cipher(Cipher.ENCRYPT_MODE, iv).doFinal(data);
		byte[] result = new byte[16 + cipherText.length];
		System.arraycopy(iv, 0, result, 0, 16);
		System.arraycopy(cipherText, 0, result, 16, cipherText.length);
		return result;
	}
}
