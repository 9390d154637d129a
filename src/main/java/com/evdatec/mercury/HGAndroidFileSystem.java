/*
 * Static file helpers built on java.io.File that take string paths and report failure as false, -1
 * or null instead of throwing. listAllFilesSyncCache stores a listing in the shared static
 * s_lastStringResult, and getNthCachedResult reads entries from it by index. A caller therefore
 * runs the first, then reads indices below the returned count, and each new listing replaces the
 * last. Further helpers read an asset's offset and length inside the APK through the primary
 * activity's context, and query free space with StatFs.
 */
package com.evdatec.mercury;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class HGAndroidFileSystem {

	/**
	 * With overwrite set, an existing target is deleted first and the delete result is ignored.
	 * Otherwise, whether an existing target blocks the move is left to renameTo.
	 */
	static boolean moveFile(String oldPath, String newPath, boolean overwrite) {

		if ((oldPath == null) || (newPath == null)) {
			return false;
		}

		File oldFile = new File(oldPath);
		File newFile = new File(newPath);

		if (newFile.exists()) {
			if (overwrite) {
				newFile.delete();
			}
		}

		return oldFile.renameTo(newFile);

	}

	static boolean createDirectoryAtPath(String path, boolean create_recursive) {
		if (path == null) {
			return false;
		}

		File folder = new File(path);

		// mkdir returns false when a parent is missing or the directory already exists; mkdirs
		// creates missing parents as well.
		return create_recursive ? folder.mkdirs() : folder.mkdir();
	}

	static boolean doesFileExist(String path) {
		if (path == null) {
			return false;
		}

		File theTestFile = new File(path);
		if (!theTestFile.exists()) {
			return false;
		}

		if (!theTestFile.isFile()) {
			return false;
		}

		return true;
	}

	static boolean doesDirectoryExist(String path) {
		if (path == null) {
			return false;
		}

		File theTestPath = new File(path);
		if (!theTestPath.exists()) {
			return false;
		}

		if (!theTestPath.isDirectory()) {
			return false;
		}

		return true;
	}

	/**
	 * -1 marks a null path, a missing file or a directory, so an empty file still returns 0.
	 */
	static long getFileSize(String path) {
		if (path == null) {
			return -1;
		}

		File file = new File(path);
		if ((!file.exists()) || (!file.isFile())) {
			return -1;
		}

		return file.length();
	}

	/**
	 * Deletes depth-first and stops at the first failure, leaving whatever was already removed
	 * gone. A path that does not exist returns false.
	 */
	static boolean deleteItemAtPath(String path) {
		if (path == null) {
			return false;
		}

		File delPath = new File(path);
		if (delPath.isFile()) {
			return delPath.delete();
		}

		if (!delPath.isDirectory()) {
			return false;
		}

		// listFiles returns null for an unreadable directory, and then only the final delete of
		// the directory itself is tried.
		File[] filesAndFolders = delPath.listFiles();
		if (filesAndFolders != null) {
			for (int i = 0; i < filesAndFolders.length; ++i) {
				File nested = filesAndFolders[i];
				if (nested.isDirectory()) {
					if (!deleteItemAtPath(nested.toString())) {
						return false;
					}
				} else {
					if (!nested.delete()) {
						return false;
					}
				}
			}
		}

		if (!delPath.delete()) {
			return false;
		}

		return true;
	}

	/**
	 * Breadth-first walk: dirs is a queue of folders still to list, and the inner loop skips
	 * folders whose listFiles returns null until one yields an array or the queue is empty.
	 */
	static String[] listAllFilesSync(String path, boolean recursive, boolean includeDirs) {
		if (path == null) {
			return null;
		}

		File root = new File(path);
		if (!root.isDirectory()) {
			return null;
		}

		final List<String> out = new ArrayList<>();
		final List<File> dirs = new ArrayList<>();

		File[] files = root.listFiles();
		while (files != null) {
			for (int i = 0; i < files.length; ++i) {
				File file = files[i];

				if (file.isFile()) {
					out.add(file.toString());
				} else if (file.isDirectory()) {
					if (includeDirs) {
						out.add(file.toString());
					}
					if (recursive) {
						dirs.add(file);
					}
				}
			}

			files = null;
			while ((dirs.size() > 0) && (files == null)) {
				files = dirs.get(0).listFiles();
				dirs.remove(0);
			}
		}

		String[] out_array = out.toArray(new String[out.size()]);

		// strip the root path so results are relative to it
		for (int i = 0; i < out_array.length; ++i) {
			String item = out_array[i];
			// Example: path /data/x with entry /data/x/a/b.txt gives /a/b.txt, while path /data/x/
			// gives a/b.txt, because File drops the trailing slash when it builds child paths.
			if (item.startsWith(path)) {
				out_array[i] = item.substring(path.length());
			}
		}

		return out_array;
	}

	static int listAllFilesSyncCache(String path, boolean recursive, boolean includeDirs) {
		// A null or non-directory path returns -1 and also resets the cache to null, so
		// getNthCachedResult then returns null for every index.
		s_lastStringResult = HGAndroidFileSystem.listAllFilesSync(path, recursive, includeDirs);
		if (s_lastStringResult == null) {
			return -1;
		}

		return s_lastStringResult.length;
	}

	static String getNthCachedResult(int n) {
		if ((s_lastStringResult == null) || (n < 0) || (n >= s_lastStringResult.length)) {
			return null;
		}
		return s_lastStringResult[n];
	}

	static String[] s_lastStringResult;

	/**
	 * Any openFd failure, such as a missing asset, gives -1. The descriptor is closed before the
	 * value is returned.
	 */
	public static long getStartOffsetOfFileInAPK(String filename) {
		Context context = Mercury.getPrimaryActivity().getApplicationContext();

		AssetFileDescriptor fd = null;
		try {
			fd = context.getAssets().openFd(filename);
		} catch (Exception e) {
		}

		if(fd == null) {
			return -1;
		}

		long offset = fd.getStartOffset();
		try {
			fd.close();
		} catch (IOException e) {
		}
		return offset;
	}

	public static long getLengthOfFileInAPK(String filename) {
		Context context = Mercury.getPrimaryActivity().getApplicationContext();

		AssetFileDescriptor fd = null;
		try {
			fd = context.getAssets().openFd(filename);
		} catch (Exception e) {
		}

		if(fd == null) {
			return -1;
		}

		long length = fd.getLength();
		try {
			fd.close();
		} catch (IOException e) {
		}
		return length;
	}

	public static boolean isExternalStorageAvailable() {
		String state = Environment.getExternalStorageState();
		// Only a read-write mount counts; a read-only mount returns false.
		return state.equals(Environment.MEDIA_MOUNTED);
	}

	public static long getFreeSpace(String path) {
        StatFs stat = new StatFs(path);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			// API 18 added the long getters.
			return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
		} else {
			// The cast before multiplying keeps the product in long: 1,000,000 blocks of 4096
			// bytes is 4,096,000,000, which is past the int limit.
			return (long) stat.getAvailableBlocks() * stat.getBlockSize();
		}
    }

	/**
	 * Measures the volume holding the file's parent directory, so the file itself need not exist.
	 */
	public static long getFreeSpaceOfDirectoryContainingFile(String path) {
		File file = new File(path);
		return getFreeSpace(file.getParent());
	}
}
