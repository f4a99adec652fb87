/*
 * Appends raw bytes to a named file in one folder under external storage and creates the folder on
 * first use. The class lock keeps concurrent writes from interleaving, and if the folder can't be
 * made the data is dropped silently.
 */
package com.landicorp.robert.comm.util;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

// 日志文件：都写在外部存储下的同一个日志目录中
public class LogFile {
	
	public static final String LOG_FOLDER = "RobertCommLog";
	
	public static synchronized void writeLog(String name, byte[] data)
	{
		File dir = new File(Environment.getExternalStorageDirectory(), LOG_FOLDER);
		if (!dir.isDirectory() && !dir.mkdirs())
		{
			return;
		}
		try (FileOutputStream out = new FileOutputStream(new File(dir, name), true)) {
			out.write(data);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
