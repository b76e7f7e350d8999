/*
 * Checks that TimeFormatter.format turns milliseconds into m:ss, dropping partial seconds, and
 * adds an hours field from one hour up.
 */
package com.mivorio.dev658380.app648075;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The rules the station screens rest on. */
public class ScreenRulesTest {
	@Test
	public void timeIsMinutesAndSecondsThenHours() {
		assertEquals("0:00", TimeFormatter.format(0));
		assertEquals("0:59", TimeFormatter.format(59999));
		assertEquals("1:05", TimeFormatter.format(65000));
		assertEquals("59:59", TimeFormatter.format(3599000));
		// 3607000 ms is 1 h, 0 min and 7 s, so once hours show, the minutes take two digits.
		assertEquals("1:00:07", TimeFormatter.format(3607000));
	}
}
