/*
 * Tests GarvatoIdentity sign-in. Google gives an ID token whose payload audience is the requested
 * client id, refuses a second sign-in while one waits and the client id x.example.com, and reports
 * a cancelled sheet with code google_cancelled. Facebook gives an access token once its login
 * activity answers ok, and rejects a cancel or the app id 123.
 */
package com.garvato.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.garvato.app.start.Phone;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GarvatoIdentityPluginTest {
    private static final String CLIENT = "x.apps.googleusercontent.com";
    private final Phone phone = new Phone();

    private String post(String method, String key, String value) throws Exception {
        return phone.post("{\"pluginId\":\"GarvatoIdentity\",\"methodName\":\"" + method + "\",\"options\":{\"" + key + "\":\"" + value + "\"}}");
    }

    private String message(String id) throws Exception {
        return phone.reply(id).getJSONObject("error").getString("message");
    }

    @Test
    public void googleGivesTheIdTokenForTheClientIdAndRefusesASecondSignIn() throws Exception {
        String first = post("google", "clientId", CLIENT);
        // The second post is rejected at once, while the first still waits on the Google account
        // sheet.
        assertEquals("Une connexion est déjà en cours.", message(post("google", "clientId", CLIENT)));
        // Phone.answer sends ok to the Google sheet first, since the sheet is open.
        phone.line("ok");
        String token = phone.reply(first).getJSONObject("data").getString("credential");
        // The token's second dot-separated part is the payload, base64url-decoded into JSON whose
        // aud claim is checked.
        JSONObject claims = new JSONObject(new String(Base64.decode(token.split("\\.")[1], Base64.URL_SAFE), StandardCharsets.UTF_8));
        assertEquals(CLIENT, claims.getString("aud"));
    }

    @Test
    public void googleRefusesABadClientIdAndMapsACancellation() throws Exception {
        assertEquals("Configuration Google invalide.", message(post("google", "clientId", "x.example.com")));
        String cancelled = post("google", "clientId", CLIENT);
        phone.line("cancel");
        assertEquals("google_cancelled", phone.reply(cancelled).getJSONObject("error").getString("code"));
        // A new sign-in is accepted after the cancel, so the cancel ended the pending one.
        String again = post("google", "clientId", CLIENT);
        phone.line("ok");
        assertTrue(phone.reply(again).getBoolean("success"));
    }

    @Test
    public void facebookGivesTheAccessTokenThroughTheActivityResult() throws Exception {
        String id = post("facebook", "appId", "YOUR_FACEBOOK_APP_ID");
        // Null while the call waits on the Facebook login activity started for result.
        assertNull(phone.reply(id));
        phone.line("ok");
        assertTrue(phone.reply(id).getJSONObject("data").getString("accessToken").length() > 0);
    }

    @Test
    public void facebookRejectsACancelledLoginAndAnotherAppId() throws Exception {
        assertEquals("La connexion Facebook doit être configurée pour cette application Android.",
            message(post("facebook", "appId", "123")));
        String id = post("facebook", "appId", "YOUR_FACEBOOK_APP_ID");
        phone.line("cancel");
        assertEquals("La connexion Facebook a été annulée.", message(id));
    }
}
