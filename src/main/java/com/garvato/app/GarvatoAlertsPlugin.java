/*
 * Reports notification permission state and posts local notifications for the web layer. Checks
 * and requests both end in finishPermission, which combines the live grant state with a saved flag
 * recording whether a request was ever made. requestPermissions sets that flag before asking. show
 * validates the call's fields, requires the grant, makes sure the channel exists and posts a
 * notification that reopens MainActivity.
 */
package com.garvato.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

@CapacitorPlugin(
    name = "GarvatoAlerts",
    permissions = @Permission(alias = "notifications", strings = Manifest.permission.POST_NOTIFICATIONS)
)
public class GarvatoAlertsPlugin extends Plugin {
    private static final String CHANNEL = "garvato-alerts";
    private static final String PERMISSION_REQUESTED = "notification-permission-requested";

    /**
     * Below API 33 there is no runtime notification permission, so posting is treated as allowed.
     */
    private boolean enabled() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(
            getContext(),
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Gives granted when allowed, otherwise denied if a request was recorded, else prompt. For
     * example, on API 33 before any request this gives prompt, and after requestPermissions and a
     * refusal it gives denied.
     */
    private void finishPermission(PluginCall call) {
        boolean requested = getContext()
            .getSharedPreferences("garvato-permissions", Context.MODE_PRIVATE)
            .getBoolean(PERMISSION_REQUESTED, false);
        JSObject result = new JSObject();
        result.put("display", enabled() ? "granted" : requested ? "denied" : "prompt");
        call.resolve(result);
    }

    @Override
    @PluginMethod
    public void checkPermissions(PluginCall call) {
        finishPermission(call);
    }

    @Override
    @PluginMethod
    public void requestPermissions(PluginCall call) {
        if (enabled()) {
            finishPermission(call);
        } else {
            // Mémoriser la demande pour distinguer un refus déjà exprimé du premier état
            getContext()
                .getSharedPreferences("garvato-permissions", Context.MODE_PRIVATE)
                .edit()
                .putBoolean(PERMISSION_REQUESTED, true)
                .apply();
            // The flag is already saved here, so a dismissed or refused request reports denied
            // from then on.
            requestPermissionForAlias("notifications", call, "notificationsPermissionCallback");
        }
    }

    @PermissionCallback
    private void notificationsPermissionCallback(PluginCall call) {
        finishPermission(call);
    }

    @PluginMethod
    public void show(PluginCall call) {
        String id = call.getString("id"), title = call.getString("title"), body = call.getString("body");
        // Passes only when id is 1 to 100 letters, digits, underscores or hyphens, title is 1 to
        // 120 characters and body is 1 to 300.
        if (id == null || !id.matches("[A-Za-z0-9_-]{1,100}") || title == null || title.isEmpty()
            || title.length() > 120 || body == null || body.isEmpty() || body.length() > 300) {
            call.reject("Notification invalide.");
            return;
        }
        if (!enabled()) {
            call.reject("Les notifications ne sont pas autorisées.");
            return;
        }
        NotificationManager manager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            call.reject("Le service de notifications est indisponible.");
            return;
        }
        // Runs on every show; creating a channel whose ID already exists keeps that channel's
        // current settings.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Notifications Garvato", NotificationManager.IMPORTANCE_DEFAULT));
        Intent intent = new Intent(getContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent
        // to MainActivity, and the flags reuse a running instance.
        PendingIntent pendingIntent = PendingIntent.getActivity(
            getContext(),
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        Notification.Builder builder = new Notification.Builder(getContext(), CHANNEL);
        builder.setContentTitle(title).setContentText(body).setSmallIcon(android.R.drawable.stat_notify_chat)
            .setAutoCancel(true).setContentIntent(pendingIntent);
        // The tag plus the id's hash form the notification key, so showing the same id again
        // replaces the earlier notification instead of adding one.
        manager.notify("garvato", id.hashCode(), builder.build());
        call.resolve();
    }
}
