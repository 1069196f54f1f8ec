package com.nordavik.Library.util;

import android.util.Base64;

import com.peltanix.utils.EncryptUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void passwordObfuscationIsDeterministicAndReversible() {
        String enc = Utils.toEncrypt("admin");
        assertEquals(enc, Utils.toEncrypt("admin"));
        assertNotEquals("admin", enc);
        assertEquals("admin", Utils.toDecrypt(enc));
        String generated = Utils.createPassword();
        assertEquals(generated, Utils.toDecrypt(Utils.toEncrypt(generated)));
        assertEquals("", Utils.toDecrypt("not-encrypted"));
        assertEquals("", Utils.toDecrypt(null));
    }

    @Test
    public void timeZoneCodeIsMinutesAndRoundTrips() {
        assertEquals(480, Utils.setTimeZone("GMT+08:00"));
        assertEquals(-330, Utils.setTimeZone("GMT-05:30"));
        assertEquals(0, Utils.setTimeZone("GMT+00:00"));
        assertEquals("GMT+08:00", Utils.getTimeZone(Utils.setTimeZone("GMT+08:00")));
        assertEquals("GMT-05:30", Utils.getTimeZone(Utils.setTimeZone("GMT-05:30")));
        String local = Utils.autoGetTimeZone();
        assertEquals(local, Utils.getTimeZone(Utils.setTimeZone(local)));
        // getZoneTime must give an id that TimeZone parses to the same offset.
        assertEquals(-330 * 60000, TimeZone.getTimeZone(Utils.getZoneTime(-330)).getRawOffset());
        assertEquals(480 * 60000, TimeZone.getTimeZone(Utils.getZoneTime(480)).getRawOffset());
    }

    @Test
    public void versionAndCStringDecoding() {
        assertEquals("51.1.2.3", Utils.getVersion(0x33010203));
        assertEquals("255.0.16.1", Utils.getVersion(0xFF001001));
        assertEquals("M301", Utils.getStringByBytes(new byte[]{'M', '3', '0', '1', 0, 'x', 0, 0}));
        assertEquals("ABC", Utils.getStringByBytes(new byte[]{'A', 'B', 'C'}));
        assertEquals("", Utils.getStringByBytes(new byte[16]));
    }

    @Test
    public void decodeBase64ReversesTheShareToken() {
        String uid = "ABCDEFGHJKLMNPQRSTUV";
        // Built as DeviceManager builds it for reply 1539.
        String shareToken = uid + "_" + "host42";
        shareToken = Base64.encodeToString(EncryptUtils.EncryptAES(shareToken.getBytes()), Base64.NO_WRAP);
        // The scanner treats codes with "_" or of at most 30 characters as plain ids.
        assertFalse(shareToken.contains("_"));
        assertTrue(shareToken.length() > 30);

        String decoded = QRUtils.decodeBase64(shareToken);
        assertEquals(uid + "_host42", decoded);
        String[] split = decoded.split("_");
        assertEquals(uid, split[0]);
        assertEquals("host42", split[1]);

        assertEquals("", QRUtils.decodeBase64("QUJDREVGR0hJSktMTU5PUFFSU1RVVldYWVo="));
        assertEquals("", QRUtils.decodeBase64("%%%"));
    }

    @Test
    public void getAuthClassifiesCapabilities() {
        assertEquals(0, NetUtils.getAuth("[ESS]"));
        assertEquals(0, NetUtils.getAuth(""));
        assertEquals(1, NetUtils.getAuth("[WEP][ESS]"));
        assertEquals(2, NetUtils.getAuth("[WPA-PSK-CCMP][ESS]"));
        assertEquals(3, NetUtils.getAuth("[WPA2-PSK-CCMP][ESS]"));
        assertEquals(3, NetUtils.getAuth("[WPA-PSK-CCMP+TKIP][WPA2-PSK-CCMP+TKIP][ESS]"));
        assertEquals(4, NetUtils.getAuth("[WPA2-EAP-CCMP][ESS]"));
    }
}
