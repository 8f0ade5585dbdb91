/*
 * Compares two files only by their last-modified timestamps, and returns -1, 0 or 1 rather than
 * subtracting the two longs.
 */
package com.calvidor.adsdk;

import java.io.File;
import java.util.Comparator;

/**
 * 按修改时间排序，最旧的文件在前
 * 
 */
final class FileAgeComparator implements Comparator<File> {

	public final int compare(File a, File b) {
		long ta = a.lastModified();
		long tb = b.lastModified();
		return ta < tb ? -1 : (ta == tb ? 0 : 1);
	}
}
