package fensatec.android.cryptography;

import java.security.SecureRandom;

import javax.crypto.Cipher;

/** Encrypts text for the service with the scheme of AESCrypt. */
public class AESCryptString {
	public byte[] encryptToByte(String text) throws Exception {
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		byte[] cipherText = AESCrypt.cipher(Cipher.ENCRYPT_MODE, iv).doFinal(text.getBytes("UTF-8"));
		byte[] result = new byte[16 + cipherText.length];
		System.arraycopy(iv, 0, result, 0, 16);
		System.arraycopy(cipherText, 0, result, 16, cipherText.length);
		return result;
	}
}
