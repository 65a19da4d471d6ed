/*
 * Checks the statistics client's helpers: a device id of 32 lowercase hex digits that is stored in
 * a file, read back unchanged and made anew once the file is gone; hex MD5 in either case; and
 * JsonUtil.parseJson's map or null.
 */
package stat.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdUtilTest {
    @Test
    public void deviceIdIsStoredAndMadeAgainOnceTheFileIsGone() {
        Context context = RuntimeEnvironment.getApplication();
        String id = DeviceIdUtil.getDeviceId(context);
        assertTrue(id, id.matches("[0-9a-f]{32}"));
        assertEquals(id, DeviceIdUtil.getDeviceId(context));
        assertEquals(id, DeviceIdUtil.readDeviceId(context));

        // Deleting this file is what makes the next getDeviceId produce a different id.
        File stored = new File(new File(context.getFilesDir(), "aray/cache/devices"), ".DEVICES");
        assertTrue(stored.delete());
        String next = DeviceIdUtil.getDeviceId(context);
        assertNotEquals(id, next);
        assertEquals(next, DeviceIdUtil.readDeviceId(context));
    }

    @Test
    public void md5AndToHex() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", DeviceIdUtil.md5("abc", false));
        assertEquals("900150983CD24FB0D6963F7D28E17F72", DeviceIdUtil.md5("abc", true));
        // Bytes are taken as unsigned, two digits each: -1 gives ff and 10 gives 0a.
        assertEquals("ff0a", DeviceIdUtil.toHex(new byte[]{-1, 10}, false));
    }

    @Test
    public void parseJsonGivesTheTopLevelMapOrNull() {
        Map<String, Object> map = JsonUtil.parseJson("{\"token\":\"t1\",\"code\":200}");
        assertEquals("t1", map.get("token"));
        // Whole numbers come back as Integer, which AdVerifier's instanceof Integer check relies
        // on.
        assertEquals(200, map.get("code"));
        assertNull(JsonUtil.parseJson("{token"));
    }
}
