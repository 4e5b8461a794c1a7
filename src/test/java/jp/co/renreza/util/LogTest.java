/*
 * Checks that the project's Log wrapper writes only when its own tag is loggable at that level,
 * whatever tag the message carries.
 */
package jp.co.renreza.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LogTest {

	@Test
	public void writesOnlyWhenRenrezaTagIsLoggableAtThatLevel() {
		ShadowLog.setLoggable(Log.LOGGABLE_TAG, android.util.Log.WARN);
		Log.i("T", "info");
		Log.w("T", "warn");
		Log.e("T", "error");
		// Info is below WARN and is dropped, leaving the warn and error entries.
		assertEquals(2, ShadowLog.getLogsForTag("T").size());
		assertEquals("warn", ShadowLog.getLogsForTag("T").get(0).msg);
	}
}
