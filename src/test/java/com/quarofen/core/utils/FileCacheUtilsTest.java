/*
 * Checks FileCacheUtils string and byte round-trips, and DateUtils' parsing of ISO 8601 offsets.
 */
package com.quarofen.core.utils;

import static org.junit.Assert.assertEquals;

import com.quarofen.holco.penny.PennyTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PennyTestRunner.class)
public class FileCacheUtilsTest {

	@Test
	public void cacheReadsBackWhatWasLastWritten() throws Exception {
		// A longer write followed by a shorter one: the read must return exactly the second text,
		// with its accented character and trailing newline.
		FileCacheUtils.writeToCacheFile("cache", "{\"name\":\"a longer first background\"}");
		FileCacheUtils.writeToCacheFile("cache", "{\"name\":\"Café\"}\n");
		assertEquals("{\"name\":\"Café\"}\n", FileCacheUtils.getCache("cache"));

		FileCacheUtils.writeToCacheFile("cache", new byte[] { 1 });
		assertEquals(1, FileCacheUtils.getCacheBytes("cache").length);
	}

	@Test
	public void iso8601DateKeepsItsOffset() {
		// 04:40 at +02:00 and 02:40 at +0000 are the same instant, so both must parse to the same
		// milliseconds.
		assertEquals(1500000000000L, DateUtils.dateByUsingIso8601Format("2017-07-14T04:40:00+02:00").getTime());
		assertEquals(1500000000000L, DateUtils.dateByUsingIso8601Format("2017-07-14T02:40:00+0000").getTime());
	}
}
