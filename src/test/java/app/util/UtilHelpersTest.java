/*
 * Checks several small helpers in one test: Base64 in standard and URL-safe form, JSON output for
 * a map with null and escaped values, reading a claim from a token, converting milliseconds to
 * seconds, and detecting the main thread.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import app.session.TokenParser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilHelpersTest {

    @Test
    public void helpersDoWhatTheirCodeSays() throws Exception {
        byte[] bytes = {(byte) 0xfb, (byte) 0xff};
        // The standard form ends with a newline; the URL-safe form uses '-' and '_' in place of
        // '+' and '/' and has no newline, and both keep the '=' padding.
        assertEquals("+/8=\n", Base64Utils.encodeBase64(bytes));
        assertEquals("-_8=", Base64Utils.encodeBase64UrlSafe(bytes));
        assertNull(Base64Utils.encodeBase64UrlSafe(null));

        HashMap<String, String> parameter = new HashMap<>();
        parameter.put("room", "A1");
        parameter.put("lecturer", null);
        parameter.put("title", "say \"hi\"\\");
        // The builder already holds "x=", which proves that appendJsonMap appends rather than
        // replaces; substring(2) strips the prefix before parsing.
        StringBuilder json = new StringBuilder("x=");
        JsonMapUtils.appendJsonMap(json, parameter);
        JSONObject parsed = new JSONObject(json.substring(2));
        assertEquals(3, parsed.length());
        assertEquals("A1", parsed.getString("room"));
        assertEquals("say \"hi\"\\", parsed.getString("title"));
        assertTrue(parsed.isNull("lecturer"));

        // A token payload is base64url: "eyJuYW1lIjoiU2FtIH5-PyJ9" is {"name":"Sam ~~?"}.
        assertEquals("Sam ~~?", new TokenParser("e30.eyJuYW1lIjoiU2FtIH5-PyJ9.sig").getClaim("name"));

        // -1 ms gives -1 and 1999 ms gives 1, so the conversion floors instead of truncating
        // toward zero, which would give 0 for -1.
        assertEquals(-1, TimeUtils.secondsFromMillis(-1));
        assertEquals(1, TimeUtils.secondsFromMillis(1999));

        assertTrue(ThreadUtils.isMainThread());
        boolean[] onWorker = {true};
        // A freshly started thread is not the main thread, so the value it stores must be false.
        Thread worker = new Thread(() -> onWorker[0] = ThreadUtils.isMainThread());
        worker.start();
        worker.join();
        assertFalse(onWorker[0]);
    }
}
