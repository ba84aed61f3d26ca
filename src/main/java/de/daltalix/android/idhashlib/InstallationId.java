package de.daltalix.android.idhashlib;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * An id made once per installation: a random UUID kept in the app's private storage.
 */
public final class InstallationId {

	private static final String FILE = "INSTALLATION";

	/**
	 * @return the same id on every call and run; null where it can't be read or written
	 */
	public static synchronized String getInstallationId(Context context) {
		// The file lives in getFilesDir, so the id lasts until the app's data is cleared or the
		// app is removed.
		File file = new File(context.getFilesDir(), FILE);
		try {
			// The file is written only once. Later calls only read it, so the id stays the same
			// while the file exists.
			if (!file.exists()) {
				OutputStream out = new FileOutputStream(file);
				try {
					out.write(UUID.randomUUID().toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
			}
			InputStream in = new FileInputStream(file);
			try {
				// The buffer is sized from the file: a UUID string of 36 characters gives 36
				// bytes.
				byte[] bytes = new byte[(int) file.length()];
				int read = 0;
				while (read < bytes.length) {
					read += in.read(bytes, read, bytes.length - read);
				}
				return new String(bytes, "UTF-8");
			} finally {
				in.close();
			}
		} catch (IOException e) {
			IRLogger.logErrorMessage(InstallationId.class.getName(), e.getMessage());
			return null;
		}
	}
}
