/*
 * The phone that the start and the tests drive: MainActivity under Robolectric with the device's
 * stand-ins, the web layer's side of Capacitor's bridge (messages posted to "androidBridge",
 * replies read from the scripts that the bridge evaluates) and the user's answers to what the
 * device shows.
 */
package com.garvato.app.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.facebook.FacebookSdk;
import com.garvato.app.MainActivity;
import com.garvato.app.device.AndroidKeyStoreProvider;
import com.garvato.app.device.DeviceCredentialService;
import com.garvato.app.device.DeviceWebView;
import com.garvato.app.device.FacebookLoginService;
import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/**
 * The replies and unreported fields record what settle reads from the web view, and report prints
 * it; callbackIds and scriptsRead track where the next post and the next read begin.
 */
public class Phone {
    /**
     * Replaced by restart, and every other method reaches the activity through it, so after a
     * restart they all act on the new activity.
     */
    private ActivityController<MainActivity> app;
    /**
     * Kept for the Phone's whole life, across restarts; since callbackIds is never reset, a new
     * call's id never overwrites an older reply.
     */
    private final Map<String, JSONObject> replies = new HashMap<>();
    /**
     * Replies settle has read but report has not printed yet; report empties it, so each reply is
     * printed once.
     */
    private final List<JSONObject> unreported = new ArrayList<>();
    /**
     * The last id handed out: the first post gets "1", the next "2", and so on.
     */
    private int callbackIds;
    /**
     * How many of the web view's evaluated scripts settle has already scanned; restart sets it
     * back to 0, because the new activity's bridge has a new web view whose scripts are read from
     * the first.
     */
    private int scriptsRead;

    public Phone() {
        // Installed before the activity is built, so any keystore lookup during setup finds the
        // provider.
        AndroidKeyStoreProvider.install();
        // The Facebook SDK queues its network work on this executor, and the device has no network.
        FacebookSdk.setExecutor(task -> { });
        // setup takes the activity through creation to a resumed, visible state before any message
        // is posted.
        app = Robolectric.buildActivity(MainActivity.class).setup();
    }

    public MainActivity activity() {
        return app.get();
    }

    /** The ids of the plugins that the bridge registered. */
    @SuppressWarnings("unchecked")
    public List<String> plugins() throws ReflectiveOperationException {
        // Reads the private plugins map of Capacitor's Bridge by reflection; the keys are copied
        // into a new list in the map's own iteration order.
        Field plugins = Bridge.class.getDeclaredField("plugins");
        plugins.setAccessible(true);
        return new ArrayList<>(((Map<String, ?>) plugins.get(activity().getBridge())).keySet());
    }

    /**
     * Posts {"pluginId", "methodName", "options"} as the web layer does, {cache} standing for the
     * app's cache dir, and gives the call's callback id.
     */
    public String post(String json) throws Exception {
        String id = Integer.toString(++callbackIds);
        // {cache} is replaced in the raw text before parsing, so the path lands inside the JSON
        // string; type and callbackId are then added, as the web layer adds them.
        JSONObject message = new JSONObject(json.replace("{cache}", activity().getCacheDir().getPath()))
            .put("type", "message").put("callbackId", id);
        ((MessageHandler) shadowOf(activity().getBridge().getWebView()).getJavascriptInterface("androidBridge"))
            .postMessage(message.toString());
        // A reply the plugin gives at once is recorded before the id is returned. A call that
        // waits on the user, such as a dialog or a permission prompt, stays without a reply until
        // a later line settles.
        settle();
        return id;
    }

    /** The bridge's reply to a call ({callbackId, success, data or error}), or null while it waits. */
    public JSONObject reply(String callbackId) {
        // A later reply with the same callback id replaces an earlier one.
        return replies.get(callbackId);
    }

    public JSONObject call(String json) throws Exception {
        // Gives null for calls that wait on the user, since only the post's own settle has run.
        return reply(post(json));
    }

    /** Acts on one line of the start and tells what came back and what the device now shows. */
    public String line(String line) throws Exception {
        // The limit of 3 keeps the rest of the line whole: "write a/b.csv one two" gives "write",
        // "a/b.csv" and "one two". Any line whose first word is not a command, such as a JSON
        // message, falls to the default case and is posted as it stands.
        String[] words = line.split(" ", 3);
        String said = "";
        switch (words[0]) {
            case "write" -> said = "file: " + write(words[1], words.length > 2 ? words[2] : "") + "\n";
            // Clicks the item at that index of the shown dialog's list; dialog throws when none is
            // shown, and Start prints that as an error line.
            case "tap" -> dialog().getListView().performItemClick(null, Integer.parseInt(words[1]), 0);
            case "back" -> dialog().cancel();
            case "grant", "deny" -> answerPermission(words[0].equals("grant"));
            // The optional path is the file the user picks in a create-document picker.
            case "ok" -> answer(Activity.RESULT_OK, words.length > 1 ? words[1] : null);
            case "cancel" -> answer(Activity.RESULT_CANCELED, null);
            case "restart" -> restart(words.length > 1 ? Integer.parseInt(words[1]) : 0);
            default -> post(line);
        }
        // Runs after every command, so replies that follow a user's answer are read before the
        // report.
        settle();
        // Only "ok PATH" with a file that exists once the answer has settled counts as saved. For
        // example, "ok /tmp/p.csv" then prints "/tmp/p.csv: " followed by the file's content, then
        // the exports list.
        boolean saved = words[0].equals("ok") && words.length > 1 && new File(words[1]).isFile();
        if (saved) said = words[1] + ": " + Files.readString(Path.of(words[1])) + "\n";
        if (saved || words[0].equals("restart")) said += "exports: " + exports() + "\n";
        return said + report();
    }

    /** Writes text to a path under the app's cache dir, as the web layer does; gives its uri. */
    public Uri write(String path, String text) throws Exception {
        // The path is relative to the cache dir, and missing parent folders are created.
        // Files.writeString with no options creates the file or truncates an existing one.
        File file = new File(activity().getCacheDir(), path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        return Uri.fromFile(file);
    }

    /** The dialog on screen, or null. */
    private static AlertDialog shownDialog() {
        // Only the latest dialog is checked, so an older dialog still showing behind it is not
        // seen; a latest dialog that is dismissed, or is not an AlertDialog, gives null.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    private static AlertDialog dialog() {
        AlertDialog dialog = shownDialog();
        if (dialog == null) throw new IllegalStateException("Aucune boîte de dialogue");
        return dialog;
    }

    /** The user answers the permission prompt, which the system shows as an activity for result. */
    private void answerPermission(boolean grant) {
        // Peeks first, so that an activity that is not a permission request stays queued for
        // answer; only a permission request is then taken off the queue.
        IntentForResult started = shadowOf(activity()).peekNextStartedActivityForResult();
        if (started == null || !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction())) {
            throw new IllegalStateException("Aucune demande d’autorisation");
        }
        shadowOf(activity()).getNextStartedActivityForResult();
        String[] names = started.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // One result per requested name, all of them grant or all of them deny.
        int[] results = new int[names.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Only a grant updates the application's permissions, so later permission checks see it; a
        // denial leaves them as they were.
        if (grant) shadowOf(activity().getApplication()).grantPermissions(names);
        // The result code is RESULT_OK either way; the grant or denial travels only in the results
        // extra.
        shadowOf(activity()).receiveResult(started.intent, Activity.RESULT_OK, new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /** The user answers the Google account sheet, or else the activity started for result. */
    private void answer(int resultCode, String path) throws Exception {
        // While the Google sheet is open, ok and cancel go to it, the path is ignored, and any
        // activity started for result stays queued.
        if (DeviceCredentialService.sheet() != null) {
            if (resultCode == Activity.RESULT_OK) DeviceCredentialService.choose();
            else DeviceCredentialService.cancel();
            return;
        }
        // Takes the pending activity off the queue whatever the answer.
        IntentForResult started = shadowOf(activity()).getNextStartedActivityForResult();
        if (started == null) throw new IllegalStateException("Rien n’attend de réponse");
        Intent data = null;
        // Only ok gets result data: the Facebook login gets accept's intent, a create-document
        // picker gets the chosen file's uri, and any other activity, a share chooser for one, gets
        // null data. A cancel always sends null.
        if (resultCode == Activity.RESULT_OK && FacebookLoginService.handles(started.intent)) {
            data = FacebookLoginService.accept(started.intent);
        } else if (resultCode == Activity.RESULT_OK && Intent.ACTION_CREATE_DOCUMENT.equals(started.intent.getAction())) {
            if (path == null) throw new IllegalStateException("ok PATH : le fichier choisi");
            data = new Intent().setData(Uri.fromFile(new File(path)));
        }
        shadowOf(activity()).receiveResult(started.intent, resultCode, data);
    }

    /** The user reopens the app hours later: the files on the device are that much older. */
    private void restart(int hours) {
        // The old activity is taken through pause, stop and destroy before its files are aged and
        // a fresh one is set up.
        app.pause().stop().destroy();
        // The long literal makes the product a long: restart 23 ages every file by 82,800,000 ms.
        age(activity().getCacheDir(), hours * 3600_000L);
        // The new activity's setup sees the aged files.
        app = Robolectric.buildActivity(MainActivity.class).setup();
        scriptsRead = 0;
    }

    /** What the cache's exports folder holds, folders ending in '/'. */
    public List<String> exports() throws Exception {
        Path root = activity().getCacheDir().toPath().resolve("exports");
        // With no exports folder the answer is an empty list.
        if (!Files.isDirectory(root)) return List.of();
        try (Stream<Path> paths = Files.walk(root)) {
            // Files.walk includes the root itself, hence the filter. Path order puts a folder
            // before its contents, giving "old/" then "old/a.csv".
            return paths.filter(path -> !path.equals(root)).sorted()
                .map(path -> root.relativize(path) + (Files.isDirectory(path) ? "/" : "")).toList();
        }
    }

    /**
     * Recurses depth first, so children are aged before their folder; folders are aged too.
     * listFiles gives null for a plain file, which ends the recursion, and the result of
     * setLastModified is not checked.
     */
    private static void age(File file, long millis) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) age(child, millis);
        file.setLastModified(file.lastModified() - millis);
    }

    /** Lets the plugin thread and the main looper run until both are idle. */
    private void settle() throws Exception {
        // Each round queues a marker task on the bridge's plugin thread, waits for it, then idles
        // the main looper. Three rounds let work that hops between the two finish, such as a
        // plugin handing work to the main thread and back. A longer chain stays pending until the
        // next settle.
        for (int round = 0; round < 3; round++) {
            CountDownLatch done = new CountDownLatch(1);
            activity().getBridge().execute(done::countDown);
            // A plugin thread that is blocked for 10 seconds ends the line with an exception.
            if (!done.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("Le bridge ne répond plus");
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The bridge's web view is shadowed by DeviceWebView, which records each script the bridge
        // evaluates.
        List<String> scripts = ((DeviceWebView) Shadow.extract(activity().getBridge().getWebView())).scripts();
        // Only scripts added since the last settle are scanned.
        for (; scriptsRead < scripts.size(); scriptsRead++) {
            String script = scripts.get(scriptsRead);
            if (script.startsWith("window.Capacitor.fromNative(")) {
                // "window.Capacitor.fromNative(" is 28 characters: substring(28, length - 1) drops
                // it and the closing parenthesis, leaving the JSON reply.
                JSONObject reply = new JSONObject(script.substring(28, script.length() - 1));
                replies.put(reply.getString("callbackId"), reply);
                unreported.add(reply);
            }
        }
    }

    private String report() throws Exception {
        StringBuilder out = new StringBuilder();
        for (JSONObject reply : unreported) {
            // Each reply becomes one line, such as "reply 3 GarvatoAlerts.show resolved {}". A
            // success with no data prints {}, and a rejection prints its message, followed by the
            // code in parentheses when there is one.
            out.append("reply ").append(reply.getString("callbackId")).append(' ').append(reply.getString("pluginId"))
                .append('.').append(reply.getString("methodName"));
            if (reply.getBoolean("success")) {
                out.append(" resolved ").append(reply.has("data") ? reply.get("data") : "{}");
            } else {
                JSONObject error = reply.getJSONObject("error");
                out.append(" rejected: ").append(error.getString("message"));
                if (error.has("code")) out.append(" (").append(error.getString("code")).append(')');
            }
            out.append('\n');
        }
        // Cleared after printing, so a reply appears in only one report.
        unreported.clear();
        AlertDialog dialog = shownDialog();
        if (dialog != null) {
            // The title is read from appcompat's alertTitle view; each list item follows with its
            // index, which is what "tap N" takes.
            out.append("dialog: ").append(((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText());
            for (int item = 0; item < dialog.getListView().getCount(); item++) {
                out.append(" [").append(item).append("] ").append(dialog.getListView().getItemAtPosition(item));
            }
            out.append('\n');
        }
        // Peeks without taking it off the queue, so the next grant, deny, ok or cancel still finds
        // it.
        IntentForResult started = shadowOf(activity()).peekNextStartedActivityForResult();
        if (started != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction())) {
            out.append("permission request: ")
                .append(String.join(", ", started.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
        } else if (started != null) {
            out.append("started for result: ").append(describe(started.intent));
        }
        // A newline is added only when one of the two branches printed something.
        if (started != null) out.append('\n');
        if (DeviceCredentialService.sheet() != null) {
            out.append("Google account sheet for ").append(DeviceCredentialService.sheet()).append('\n');
        }
        NotificationManager manager = (NotificationManager) activity().getSystemService(Context.NOTIFICATION_SERVICE);
        // Lists every notification currently posted, so a notification reappears in each report
        // until it is removed.
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            out.append("notification: ").append(notification.extras.getCharSequence(Notification.EXTRA_TITLE))
                .append(" / ").append(notification.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        }
        return out.toString();
    }

    private static String describe(Intent intent) {
        // Names the component when there is one, else the action.
        StringBuilder out = new StringBuilder(intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction());
        if (intent.getType() != null) out.append(" type=").append(intent.getType());
        if (intent.hasExtra(Intent.EXTRA_TITLE)) out.append(" title=").append(intent.getCharSequenceExtra(Intent.EXTRA_TITLE));
        // Cast to Object so that append(Object) is chosen for the generic Parcelable result.
        if (intent.hasExtra(Intent.EXTRA_STREAM)) out.append(" stream=").append((Object) intent.getParcelableExtra(Intent.EXTRA_STREAM));
        Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        if (inner != null) out.append(" of ").append(describe(inner));
        return out.toString();
    }
}
