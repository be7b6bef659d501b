/*
 * Checks GarvatoSession storage. read gives a null token and a device id; write stores a
 * 64-character token and null clears it, while the device id stays the same. write refuses a
 * missing, shorter or '+'-bearing token, and one flipped bit in the stored credential makes read
 * fail.
 */
package com.garvato.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.garvato.app.start.Phone;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GarvatoSessionPluginTest {
    /**
     * 64 characters, exactly the base64url alphabet: 26 upper-case letters, 26 lower-case letters,
     * 10 digits, '-' and '_'.
     */
    private static final String TOKEN = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-_";
    private final Phone phone = new Phone();

    private JSONObject call(String method, String options) throws Exception {
        return phone.call("{\"pluginId\":\"GarvatoSession\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    }

    @Test
    public void writeStoresTheTokenUnderTheSameDeviceIdAndNullClearsIt() throws Exception {
        JSONObject first = call("read", "{}").getJSONObject("data");
        assertTrue(first.isNull("token"));
        assertTrue(call("write", "{\"token\":\"" + TOKEN + "\"}").getBoolean("success"));
        JSONObject second = call("read", "{}").getJSONObject("data");
        assertEquals(TOKEN, second.getString("token"));
        assertEquals(first.getString("deviceId"), second.getString("deviceId"));
        assertTrue(call("write", "{\"token\":null}").getBoolean("success"));
        assertTrue(call("read", "{}").getJSONObject("data").isNull("token"));
    }

    @Test
    public void writeRefusesAMissingOrMalformedToken() throws Exception {
        // The cases are no token at all, 63 characters (the first dropped), and 64 characters
        // starting with '+', which is outside the base64url alphabet.
        for (String options : new String[] { "{}", "{\"token\":\"" + TOKEN.substring(1) + "\"}",
                                             "{\"token\":\"+" + TOKEN.substring(1) + "\"}" }) {
            JSONObject reply = call("write", options);
            assertFalse(options, reply.getBoolean("success"));
            assertEquals("La session ne peut pas être sécurisée.", reply.getJSONObject("error").getString("message"));
        }
    }

    @Test
    public void readRejectsAnAlteredCredential() throws Exception {
        call("write", "{\"token\":\"" + TOKEN + "\"}");
        // One preferences file per API origin: the origin of assets/capacitor.config.json.
        byte[] origin = MessageDigest.getInstance("SHA-256").digest("http://localhost".getBytes(StandardCharsets.UTF_8));
        SharedPreferences values = phone.activity().getSharedPreferences(
            "garvato-session-" + Base64.encodeToString(origin, Base64.NO_WRAP | Base64.URL_SAFE), Context.MODE_PRIVATE);
        byte[] stored = Base64.decode(values.getString("credential", null), Base64.NO_WRAP);
        // Flips the lowest bit of byte 40 of the decoded credential and stores it back; read must
        // then fail instead of returning a token.
        stored[40] ^= 1;
        values.edit().putString("credential", Base64.encodeToString(stored, Base64.NO_WRAP)).commit();
        assertFalse(call("read", "{}").getBoolean("success"));
    }
}
