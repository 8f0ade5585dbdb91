/*
 * Checks that an ad ping which fails is saved as a record file in the cache directory and is
 * resent later by CacheCleanupTask. freshCacheDir empties the directory and points the static
 * AdConstants.CACHE_DIR at it. write plants records with chosen modification times, and records
 * lists them through TmpFileFilter. Each test must call freshCacheDir first, because the directory
 * setting is static and shared by every test.
 */
package com.calvidor.adsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {

	/**
	 * Deletes only the direct children before removing the directory, so it relies on the cache
	 * being flat. The second test depends on the directory being absent afterwards.
	 */
	static File freshCacheDir(String name) throws Exception {
		File dir = new File("target/" + name);
		if (dir.exists()) {
			for (File f : dir.listFiles()) {
				f.delete();
			}
			dir.delete();
		}
		// The trailing slash is kept because the code under test reads CACHE_DIR as a prefix.
		AdConstants.CACHE_DIR = dir.getAbsolutePath() + "/";
		return dir;
	}

	static File[] records(File dir) {
		// The second test expects exactly one match while other.txt still exists, so the filter
		// must leave .txt files out.
		return dir.listFiles(new TmpFileFilter(null));
	}

	static void write(File dir, String name, String record, long time) throws Exception {
		File f = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(record.getBytes("UTF-8"));
		}
		// The time is set after the stream closes, since writing would overwrite it. Cleanup uses
		// this time to decide which records are oldest.
		f.setLastModified(time);
	}

	@Test
	public void failedPingIsKeptAndResentWhenTheSdkStarts() throws Exception {
		File dir = freshCacheDir("cache-job");
		String url = StubServer.BASE + "/track/impression?ad=5";
		AdIds.ping(url); // the stand-in is not up yet: the ping fails and is kept
		// The failed ping is saved off the test thread, so this polls for up to 100 × 50 ms = 5 s.
		// exists() is checked first because listFiles gives null for a missing directory.
		for (int i = 0; i < 100 && (!dir.exists() || records(dir).length == 0); i++) {
			Thread.sleep(50);
		}
		assertEquals(1, records(dir).length);
		StubServer server = new StubServer("stubs/ads.txt");
		try {
			AdIds.cacheCleanupStarted = false; // a new start of the SDK
			// The resend is also asynchronous, so the server's records are polled before the test
			// checks that the record file is gone.
			AdIds.initDeviceInfo(RuntimeEnvironment.getApplication());
			for (int i = 0; i < 100 && !server.records().contains("ping /track/impression?ad=5"); i++) {
				Thread.sleep(50);
			}
			assertTrue(server.records().contains("ping /track/impression?ad=5"));
			assertEquals(0, records(dir).length);
		} finally {
			server.stop();
		}
	}

	@Test
	public void cleanupKeepsNewestRecordsSkipsMalformedOnesAndRetriesFailures() throws Exception {
		File dir = freshCacheDir("cache-rules");
		// With a null context and no directory, the only visible effect is that the directory gets
		// created.
		new CacheCleanupTask(null).run();
		assertTrue(dir.isDirectory()); // created when missing, nothing to resend
		int max = AdConstants.MAX_CACHED_FILES;
		// Records are spaced 1000 ms apart so their age order is strict. Fields are split by
		// ",,,", and the last field counts tries: dead1 goes in with 1 and must come back with 2.
		long t = 1000000000000L;
		for (int i = 0; i < max; i++) { // oldest first; the POST ones carry an encoded body
			write(dir, "r" + i + ".tmp", StubServer.BASE + "/r?n=" + i + ",,," + (i % 2) + ",,,3,,,0,,,a%3Db,,,1", t + i * 1000);
		}
		write(dir, "bad.tmp", "not a record", t + max * 1000);
		// Port 1 on loopback refuses the connection, so both dead records fail to send.
		write(dir, "dead1.tmp", "http://127.0.0.1:1/a,,,0,,,0,,,1,,,,,,1", t + max * 1000 + 1000);
		write(dir, "dead4.tmp", "http://127.0.0.1:1/b,,,0,,,0,,,0,,,,,,4", t + max * 1000 + 2000);
		write(dir, "other.txt", "kept", t);
		StubServer server = new StubServer("stubs/ads.txt");
		try {
			new CacheCleanupTask(RuntimeEnvironment.getApplication()).run();
			String sent = server.records();
			// max + 3 records: the 3 oldest go unsent, the malformed one is skipped
			assertFalse(sent.contains("ping /r?n=2\n"));
			for (int i = 3; i < max; i++) {
				assertTrue(sent.contains("ping /r?n=" + i + "\n"));
			}
			// the failure with 1 try is kept as its 2nd try; the one at its 4th try is dropped
			File[] left = records(dir);
			assertEquals(1, left.length);
			assertEquals("http://127.0.0.1:1/a,,,0,,,0,,,1,,,,,,2", new String(Files.readAllBytes(left[0].toPath()), "UTF-8"));
			assertTrue(new File(dir, "other.txt").exists());
		} finally {
			server.stop();
		}
	}
}
