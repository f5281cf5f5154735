package com.velberia.iciba.event;

import android.os.Environment;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/** The folder on external storage where each fetched page is kept as a file. */
public class SDFile {
	private static File getDir() {
		return new File(Environment.getExternalStorageDirectory(), "webpages");
	}

	public static File getFile(String url) throws UnsupportedEncodingException {
		return new File(getDir(), URLEncoder.encode(url, "UTF-8"));
	}

	public static void ClearSDFile() {
		File[] files = getDir().listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}
}
