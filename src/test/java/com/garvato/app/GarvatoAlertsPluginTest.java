/*
 * Drives the GarvatoAlerts plugin through Phone. The permission state moves from prompt to denied
 * to granted as the user answers the system prompt. show is refused before the grant and rejects
 * bad fields, and a second show with the same id replaces its notification instead of adding one.
 */
package com.garvato.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.garvato.app.start.Phone;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GarvatoAlertsPluginTest {
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh Phone and activity.
     */
    private final Phone phone = new Phone();

    private JSONObject call(String method, String options) throws Exception {
        return phone.call("{\"pluginId\":\"GarvatoAlerts\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    }

    private String display(JSONObject reply) throws Exception {
        return reply.getJSONObject("data").getString("display");
    }

    private JSONObject show(String id, String title, String body) throws Exception {
        return call("show", new JSONObject().put("id", id).put("title", title).put("body", body).toString());
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) phone.activity().getSystemService(Context.NOTIFICATION_SERVICE))
            .getAllNotifications();
    }

    @Test
    public void permissionGoesFromPromptToDeniedToGranted() throws Exception {
        assertEquals("prompt", display(call("checkPermissions", "{}")));
        // post returns the id while the request waits on the prompt; the following line answers
        // it, and that line's settle records the reply read here.
        String asked = phone.post("{\"pluginId\":\"GarvatoAlerts\",\"methodName\":\"requestPermissions\",\"options\":{}}");
        phone.line("deny");
        assertEquals("denied", display(phone.reply(asked)));
        // After a denial, checkPermissions reports denied instead of prompt. A second request
        // still brings up the prompt and can then be granted.
        assertEquals("denied", display(call("checkPermissions", "{}")));
        asked = phone.post("{\"pluginId\":\"GarvatoAlerts\",\"methodName\":\"requestPermissions\",\"options\":{}}");
        phone.line("grant");
        assertEquals("granted", display(phone.reply(asked)));
    }

    @Test
    public void showNeedsTheGrantAndReplacesTheSameId() throws Exception {
        assertEquals("Les notifications ne sont pas autorisées.",
            show("a1", "Titre", "Texte").getJSONObject("error").getString("message"));
        phone.post("{\"pluginId\":\"GarvatoAlerts\",\"methodName\":\"requestPermissions\",\"options\":{}}");
        phone.line("grant");
        assertTrue(show("a1", "Titre", "Texte").getBoolean("success"));
        assertTrue(show("a1", "Titre", "Nouveau").getBoolean("success"));
        // The second show with id a1 replaced the first, keeping the newer text; id a2 adds a
        // second notification.
        assertEquals(1, notifications().size());
        Notification shown = notifications().get(0);
        assertEquals("Nouveau", shown.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification's pending intent opens MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(show("a2", "Titre", "Texte").getBoolean("success"));
        assertEquals(2, notifications().size());
    }

    @Test
    public void showRejectsInvalidFields() throws Exception {
        phone.post("{\"pluginId\":\"GarvatoAlerts\",\"methodName\":\"requestPermissions\",\"options\":{}}");
        phone.line("grant");
        // The three cases are an empty title, a body of 301 characters and an id with a space.
        // Each gets the same message, and nothing is posted.
        for (JSONObject reply : new JSONObject[] { show("a1", "", "Texte"), show("a1", "Titre", "x".repeat(301)),
                                                   show("a 1", "Titre", "Texte") }) {
            assertFalse(reply.getBoolean("success"));
            assertEquals("Notification invalide.", reply.getJSONObject("error").getString("message"));
        }
        assertEquals(0, notifications().size());
    }
}
