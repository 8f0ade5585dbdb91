/*
 * Trims the cache directory and replays unfinished requests. If the files accepted by
 * TmpFileFilter exceed MAX_CACHED_FILES, they are sorted with FileAgeComparator and the first ones
 * in that order are deleted. Every .tmp file is then read through AdUtils.loadUnfinished, and its
 * record is split and handed to AdUtils.resend. A missing directory is created instead.
 */
package com.calvidor.adsdk;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.Arrays;

/**
 * 清理缓存目录中多余的文件，并重新发送未完成的请求
 * 
 */
final class CacheCleanupTask implements Runnable {
	private final Context context;

	CacheCleanupTask(Context ctx) {
		this.context = ctx;
	}

	@Override
	public final void run() {
		File cacheDir = new File(AdConstants.CACHE_DIR);
		if (cacheDir.exists()) {
			File[] files = cacheDir.listFiles(new TmpFileFilter(this));
			int count = files.length;
			if (count > AdConstants.MAX_CACHED_FILES) {
				Arrays.sort(files, new FileAgeComparator());
				// For example, 25 files with a limit of 20 deletes files[0] through files[4].
				for (int i = 0, len = count - AdConstants.MAX_CACHED_FILES; i < len; i++) {
					AdUtils.deleteFile(files[i]);
				}
			}
			// The directory is listed again, so the files just deleted are not visited.
			for (File file : cacheDir.listFiles()) {
				String path = file.getAbsolutePath();
				if (path.endsWith(".tmp")) {// 未完成的请求保存在.tmp文件中
					String url;
					if ((url = AdUtils.loadUnfinished(context, path)) != null) {
						try {
							Log.e("Ad SDK", "Unfinished Url-->" + url);
							// A record reads url,,,post,,,type,,,check,,,rps,,,count, and any flag
							// other than "0" counts as true. A record with too few fields throws
							// here, and only that file is skipped.
							String[] split = url.split(",,,");
							String realUrl = split[0];
							boolean isPost = "0".equals(split[1]) ? false
									: true;
							int ltype = Integer.parseInt(split[2]);
							boolean decheck = "0".equals(split[3]) ? false
									: true;
							String rps = split[4];
							short counts = "0".equals(split[5]) ? 0
									: Short.parseShort(split[5]);
							AdUtils.resend(realUrl, context, isPost, ltype,
									decheck, rps, counts);
						} catch (final Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		} else {
			cacheDir.mkdirs();
		}
	}
}
