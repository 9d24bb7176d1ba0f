/*
 * Checks TagLogger under Robolectric. isLoggable follows the level that ShadowLog sets for the
 * tag. error() puts the sub-tags, comma-joined in brackets, before the text and formats its
 * arguments printf-style, while a message without arguments is left as written, so a lone percent
 * sign survives.
 */
package app.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TagLoggerTest {

    @Test
    public void prefixesFormatsAndFollowsTheTagLevel() {
        ShadowLog.setLoggable("Campus", Log.WARN);
        TagLogger logger = new TagLogger("Campus", "sync", "news");
        assertFalse(logger.isLoggable(Log.INFO));
        assertTrue(logger.isLoggable(Log.WARN));

        // ERROR is above the WARN threshold set for the tag, so this message is expected to appear
        // in the log.
        logger.error("%d of %.1f", 3, 2.5);
        assertEquals("[sync,news] 3 of 2.5", ShadowLog.getLogsForTag("Campus").get(0).msg);
        // Without parameters the text is taken as it is.
        assertEquals("100%", new TagLogger("Plain").formatMessage("100%"));
    }
}
