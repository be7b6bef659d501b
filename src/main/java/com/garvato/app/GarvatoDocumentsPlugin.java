/*
 * Saves or shares a file that the web layer wrote under the cache exports folder. export validates
 * the request and offers a choice. Saving goes through the document picker to documentCreated,
 * which checks the uri again with source and copies the bytes on a background task. Sharing goes
 * through a chooser to fileShared. load prunes old exports when the plugin starts.
 */
package com.garvato.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;

@CapacitorPlugin(name = "GarvatoDocuments")
public class GarvatoDocumentsPlugin extends Plugin {
    @Override
    public void load() {
        // Expects subfolders under exports; listFiles gives null for a loose file there, so that
        // file is skipped.
        File[] folders = new File(getContext().getCacheDir(), "exports").listFiles();
        if (folders == null) return;
        // The cutoff is now minus 86,400,000 ms, so only files older than 24 hours are removed.
        long cutoff = System.currentTimeMillis() - 24L * 60L * 60L * 1000L;
        for (File folder : folders) {
            File[] files = folder.listFiles();
            if (files == null) continue;
            for (File file : files) {
                if (file.isFile() && file.lastModified() < cutoff) file.delete();
            }
            // Deleting a directory fails while it still holds files, so only folders emptied by
            // this pass disappear.
            folder.delete();
        }
    }

    private File source(PluginCall call) throws Exception {
        String value = call.getString("uri");
        if (value == null) throw new IllegalArgumentException("Fichier obligatoire");
        Uri uri = Uri.parse(value);
        if (!"file".equals(uri.getScheme())) throw new IllegalArgumentException("Fichier local obligatoire");
        File file = new File(uri.getPath()).getCanonicalFile();
        File root = new File(getContext().getCacheDir(), "exports").getCanonicalFile();
        // Canonical paths resolve .. and symbolic links, and the added separator keeps a sibling
        // such as exports2 from matching. For example, a path of cache/exports/a/../../x resolves
        // outside root and is refused.
        if (!file.getPath().startsWith(root.getPath() + File.separator) || !file.isFile()) {
            throw new IllegalArgumentException("Fichier non exportable");
        }
        return file;
    }

    @PluginMethod
    public void export(PluginCall call) {
        try {
            File file = source(call);
            String filename = call.getString("filename");
            String mimeType = call.getString("mimeType");
            if (filename == null || filename.isEmpty() || filename.contains("/") || filename.contains("\\")
                || mimeType == null) {
                throw new IllegalArgumentException("Fichier invalide");
            }
            // The dialog is built on the UI thread, and the call stays pending until a picker
            // callback or a cancel resolves it.
            getActivity().runOnUiThread(() -> new AlertDialog.Builder(getActivity())
                .setTitle(filename)
                .setItems(new String[] { "Enregistrer dans les fichiers", "Partager" }, (dialog, index) -> {
                    if (index == 0) {
                        Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                        create.addCategory(Intent.CATEGORY_OPENABLE);
                        create.setType(mimeType);
                        create.putExtra(Intent.EXTRA_TITLE, filename);
                        startActivityForResult(call, create, "documentCreated");
                    } else {
                        // The authority has to match a FileProvider declared as the package name
                        // plus .fileprovider, and that provider must expose this file's path.
                        Uri uri = FileProvider.getUriForFile(
                            getContext(),
                            getContext().getPackageName() + ".fileprovider",
                            file
                        );
                        Intent send = new Intent(Intent.ACTION_SEND).setType(mimeType);
                        send.putExtra(Intent.EXTRA_STREAM, uri);
                        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivityForResult(
                            call,
                            Intent.createChooser(send, "Partager le fichier"),
                            "fileShared"
                        );
                    }
                })
                .setOnCancelListener(dialog -> call.resolve())
                .show());
        } catch (Exception error) {
            call.reject("Le fichier ne peut pas être exporté.", error);
        }
    }

    @ActivityCallback
    private void fileShared(PluginCall call, ActivityResult result) {
        // Resolves whatever the chooser returns and leaves the exported file in place.
        if (call != null) call.resolve();
    }

    @ActivityCallback
    private void documentCreated(PluginCall call, ActivityResult result) {
        if (call == null) return;
        // A cancelled picker is not an error, so the call resolves with no data.
        if (result.getResultCode() != Activity.RESULT_OK) {
            call.resolve();
            return;
        }
        // Copying runs off the UI thread. source runs again because the call still carries the
        // original uri, so the file is rechecked at copy time.
        bridge.execute(() -> {
            try {
                Intent intent = result.getData();
                if (intent == null || intent.getData() == null) {
                    throw new IllegalStateException("Destination absente");
                }
                File file = source(call);
                try (FileInputStream input = new FileInputStream(file);
                     OutputStream output = getContext().getContentResolver().openOutputStream(intent.getData())) {
                    if (output == null) throw new IllegalStateException("Destination inaccessible");
                    byte[] buffer = new byte[64 * 1024];
                    int read;
                    while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                }
                // The exported file is removed only after a complete copy, and any failure leaves
                // it in place.
                file.delete();
                call.resolve();
            } catch (Exception error) {
                call.reject("Le fichier ne peut pas être enregistré.", error);
            }
        });
    }
}
