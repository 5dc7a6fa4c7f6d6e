package fensatec.android.cryptography;

import android.content.Context;
import android.graphics.Bitmap;

import fensatec.android.utils.MyUtils;
import fensatec.android.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The scheme that the service uses for page files and wallet deposits: AES-256 in CBC mode with
 * PKCS#5 padding under the SHA-256 of a shared pass phrase; the data is the 16-byte IV followed by
 * the cipher text.
 */
public class AESCrypt {
	private static final String PASS_PHRASE = "sapbao-mobile-aes";

	static Cipher cipher(int mode, byte[] iv) throws Exception {
		byte[] key = MessageDigest.getInstance("SHA-256").digest(PASS_PHRASE.getBytes("UTF-8"));
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return cipher;
	}

	public AESCrypt(Context context) {
	}

	/** Decrypts data of this scheme: the 16-byte IV, then the cipher text. */
	public static byte[] decrypt(byte[] data) throws Exception {
		byte[] iv = new byte[16];
		System.arraycopy(data, 0, iv, 0, 16);
		return cipher(Cipher.DECRYPT_MODE, iv).doFinal(data, 16, data.length - 16);
	}

	/** Decrypts a downloaded page file and decodes it at about the width given; null on failure. */
	public Bitmap decryptBitmap(File file, int width) {
		try {
			InputStream in = new FileInputStream(file);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Utils.CopyStream(in, out);
			in.close();
			return MyUtils.decodeBitmap(decrypt(out.toByteArray()), width);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
