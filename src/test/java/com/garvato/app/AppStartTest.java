/*
 * Checks that the started app registers the four Garvato plugins and that a checkPermissions call
 * through the bridge replies at once, with display "prompt" before any request.
 */
package com.garvato.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garvato.app.start.Phone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void bridgeHasTheFourPluginsAndAnswersTheWebLayer() throws Exception {
        Phone phone = new Phone();
        // containsAll lets other plugins be registered beside these four.
        assertTrue(phone.plugins().containsAll(
            java.util.List.of("GarvatoSession", "GarvatoIdentity", "GarvatoAlerts", "GarvatoDocuments")));
        JSONObject reply = phone.call("{\"pluginId\":\"GarvatoAlerts\",\"methodName\":\"checkPermissions\",\"options\":{}}");
        assertEquals("prompt", reply.getJSONObject("data").getString("display"));
    }
}
