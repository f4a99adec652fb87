/*
 * Saves and loads one serialized object per file with Java object streams, writing the loader's
 * name first as UTF text and the object after it. Loading compares that name before reading the
 * object, so a file saved by a loader with another name yields null. Because the cast to T is
 * unchecked, a stored object of the wrong type fails only where the caller uses it.
 */
package com.landicorp.robert.comm.setting;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 通讯参数的存取：url为文件路径，文件中先存加载器名称再存参数对象
 */
public class CommParamLoader<T> {
	
	private String mName;
	
	public CommParamLoader(String name) {
		mName = name;
	}
	
	/**
	 * Returns null when the file is missing, unreadable or saved under another name.
	 */
	@SuppressWarnings("unchecked")
	public T LoadFromFileSystem(String url) {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(url)))) {
			if (!mName.equals(in.readUTF())) {
				return null;
			}
			return (T) in.readObject();
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Returns false after printing the stack trace when the file can't be opened or the object
	 * can't be serialized; a failure after writeUTF leaves a file holding only the name.
	 */
	public boolean SaveToFileSystem(String url, T param) {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(url)))) {
			out.writeUTF(mName);
			out.writeObject(param);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
