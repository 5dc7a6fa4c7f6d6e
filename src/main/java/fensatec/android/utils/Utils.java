/*
 * Holds a stream copy helper that moves data in 8192-byte chunks until read returns -1; an
 * IOException is printed and ends the copy early.
 */
package fensatec.android.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils {
	/** Copies the whole stream; neither stream is closed. */
	public static void CopyStream(InputStream is, OutputStream os) {
		byte[] buffer = new byte[8192];
		try {
			int count;
			while ((count = is.read(buffer)) != -1)
				os.write(buffer, 0, count);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
