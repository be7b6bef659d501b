/*
 * Exercises GarvatoDocuments' export of a file written under the cache's exports folder. A dialog
 * offers item 0, which saves through a document picker, and item 1, which shares through a
 * chooser. Saving copies the bytes and deletes the export, while cancelling the picker or the
 * dialog still resolves the call and keeps the file. Exports outside the folder or with a slash in
 * the filename are refused, and loading after a restart prunes exports older than a day.
 */
package com.garvato.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.garvato.app.start.Phone;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GarvatoDocumentsPluginTest {
    private final Phone phone = new Phone();

    private String export(Object uri, String filename) throws Exception {
        return phone.post("{\"pluginId\":\"GarvatoDocuments\",\"methodName\":\"export\",\"options\":"
            + new JSONObject().put("uri", uri.toString()).put("filename", filename).put("mimeType", "text/csv") + "}");
    }

    @Test
    public void saveCopiesTheBytesToThePickedFileAndRemovesTheExport() throws Exception {
        Uri uri = phone.write("exports/r1/a.csv", "nom;âge");
        String id = export(uri, "a.csv");
        phone.line("tap 0");
        File picked = File.createTempFile("picked", ".csv");
        // createTempFile makes an existing empty file, so "ok PATH" hands its file uri to the
        // picker's result and Phone then reports its content.
        phone.line("ok " + picked);
        assertTrue(phone.reply(id).getBoolean("success"));
        assertEquals("nom;âge", Files.readString(picked.toPath()));
        assertFalse(new File(uri.getPath()).exists());
    }

    @Test
    public void shareOffersAFileProviderUriInAChooser() throws Exception {
        String id = export(phone.write("exports/r1/a.csv", "x"), "a.csv");
        phone.line("tap 1");
        Intent chooser = shadowOf(phone.activity()).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri stream = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared uri keeps the path below the cache, exports/r1/a.csv, under the app's
        // FileProvider authority.
        assertEquals("content://com.garvato.app.fileprovider/exports/r1/a.csv", stream.toString());
        phone.line("ok");
        assertTrue(phone.reply(id).getBoolean("success"));
    }

    @Test
    public void exportRejectsAFileOutsideExportsAndAFilenameWithASlash() throws Exception {
        phone.write("x", "x");
        Uri inside = phone.write("exports/r1/a.csv", "x");
        // Phone.post turns {cache} into the cache path, and the two ".." steps climb out of
        // exports to cache/x, which exists since the first line of this test. "r/a.csv" puts a
        // slash in the filename.
        for (String id : new String[] { export("file://{cache}/exports/a/../../x", "x.csv"), export(inside, "r/a.csv") }) {
            assertEquals("Le fichier ne peut pas être exporté.", phone.reply(id).getJSONObject("error").getString("message"));
        }
    }

    @Test
    public void aCancelledPickerOrDialogResolvesAndKeepsTheFile() throws Exception {
        Uri uri = phone.write("exports/r1/a.csv", "x");
        String picker = export(uri, "a.csv");
        phone.line("tap 0");
        phone.line("cancel");
        String dialog = export(uri, "a.csv");
        phone.line("back");
        assertTrue(phone.reply(picker).getBoolean("success") && phone.reply(dialog).getBoolean("success"));
        assertTrue(new File(uri.getPath()).exists());
    }

    @Test
    public void loadRemovesExportsOlderThanADayAndTheirEmptiedFolders() throws Exception {
        phone.write("exports/old/a.csv", "x");
        // restart 23 ages old/a.csv by 23 hours, under a day, so it stays. restart 2 brings it to
        // 25 hours, so it and its emptied folder go, while new/b.csv is only 2 hours old.
        phone.line("restart 23");
        assertEquals(List.of("old/", "old/a.csv"), phone.exports());
        phone.write("exports/new/b.csv", "x");
        phone.line("restart 2");
        assertEquals(List.of("new/", "new/b.csv"), phone.exports());
    }
}
