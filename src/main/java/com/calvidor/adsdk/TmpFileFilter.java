/*
 * Accepts only regular files whose names end in lowercase ".tmp"; directories with that suffix are
 * rejected, and so are names ending in ".TMP".
 */
package com.calvidor.adsdk;

import java.io.File;
import java.io.FileFilter;

/**
 * 只保留未完成请求的.tmp文件
 * 
 */
final class TmpFileFilter implements FileFilter {

	TmpFileFilter(CacheCleanupTask task) {
	}

	public final boolean accept(File file) {
		return file.isFile() && file.getName().endsWith(".tmp");
	}
}
