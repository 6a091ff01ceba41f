/*
 * Wraps one RandomAccessFile; open must come first, since seek, write, read and size on a null
 * file end in their catch blocks and return -1 or null.
 */
package com.bw.utils.helper;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * One open file with random access. Each call reports failure by its return value (-1, or null
 * from read) instead of throwing.
 */
public class FileService {
	private RandomAccessFile file;

	/**
	 * Opens path with a RandomAccessFile mode such as "rw", closing any file opened before.
	 */
	public int open(String path, String mode) {
		// Closing first keeps a reopen from leaving the earlier handle open.
		close();
		try {
			file = new RandomAccessFile(path, mode);
			return 0;
		} catch (IOException e) {
			// file is already null from close, so later calls return -1 or null.
			return -1;
		}
	}

	public int close() {
		if (file == null) {
			return 0;
		}
		try {
			file.close();
			return 0;
		} catch (IOException e) {
			return -1;
		} finally {
			// Cleared even when close throws, so the next open starts from nothing.
			file = null;
		}
	}

	public int delete(String path) {
		return new File(path).delete() ? 0 : -1;
	}

	public int seek(long pos) {
		try {
			file.seek(pos);
			return 0;
		} catch (Exception e) {
			return -1;
		}
	}

	public int write(byte[] buf, int len) {
		try {
			file.write(buf, 0, len);
			return len;
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Up to len bytes from the current position; fewer at the end of the file.
	 */
	public byte[] read(int len) {
		try {
			byte[] buf = new byte[len];
			int n = file.read(buf);
			// read gives -1 at the end of the file, and Math.max turns that into an empty array;
			// asking for 10 bytes with 4 left gives 4.
			return Arrays.copyOf(buf, Math.max(n, 0));
		} catch (Exception e) {
			return null;
		}
	}

	public long size() {
		try {
			return file.length();
		} catch (Exception e) {
			return -1;
		}
	}
}
