/*
 * Keeps a per-device identifier and an optional session token in private SharedPreferences, with
 * the token encrypted by an AES-GCM key held in the Android Keystore. Each configured API origin
 * gets its own preferences file. `read` creates the device ID on first use and decrypts the token.
 * `write` encrypts, replaces or removes the token. Both methods are synchronized on the plugin and
 * use synchronous `commit`, so a failed write is reported to the caller.
 */
package com.garvato.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginConfig;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

@CapacitorPlugin(name = "GarvatoSession")
public class GarvatoSessionPlugin extends Plugin {
    /**
     * The file name ends in the URL-safe, unwrapped Base64 of the SHA-256 of `apiOrigin`. The
     * 32-byte hash always gives a 44-character, filename-safe suffix, and each origin keeps
     * separate data.
     */
    private synchronized SharedPreferences preferences() throws Exception {
        PluginConfig runtime = bridge.getConfig().getPluginConfiguration("GarvatoRuntime");
        String origin = runtime.getString("apiOrigin");
        if (origin == null) {
            throw new IllegalStateException("Origine API absente");
        }
        byte[] id = MessageDigest.getInstance("SHA-256").digest(origin.getBytes(StandardCharsets.UTF_8));
        return getContext().getSharedPreferences(
            "garvato-session-" + Base64.encodeToString(id, Base64.NO_WRAP | Base64.URL_SAFE),
            Context.MODE_PRIVATE
        );
    }

    /**
     * The key is created only the first time, under a fixed alias. Its GCM mode with no padding
     * must match the "AES/GCM/NoPadding" cipher used by read and write.
     */
    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (!store.containsAlias("garvato-session-v1")) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(
                new KeyGenParameterSpec.Builder(
                    "garvato-session-v1",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build()
            );
            return generator.generateKey();
        }
        return (SecretKey) store.getKey("garvato-session-v1", null);
    }

    @PluginMethod
    public synchronized void read(PluginCall call) {
        try {
            SharedPreferences values = preferences();
            String deviceId = values.getString("deviceId", null);
            if (deviceId == null) {
                deviceId = UUID.randomUUID().toString();
                // `commit` writes synchronously and returns false on failure. Throwing here stops
                // the call from returning a device ID that was never stored.
                if (!values.edit().putString("deviceId", deviceId).commit()) {
                    throw new IllegalStateException("Écriture impossible");
                }
            }
            String stored = values.getString("credential", null);
            String token = null;
            if (stored != null) {
                byte[] bytes = Base64.decode(stored, Base64.NO_WRAP);
                // Stored layout is 12-byte IV + ciphertext + 16-byte tag, so 29 bytes is the
                // smallest value that holds at least one encrypted byte. A valid 64-character
                // token stores 12 + 64 + 16 = 92 bytes.
                if (bytes.length < 29) {
                    throw new IllegalStateException("Session invalide");
                }
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // The 128-bit tag length and the IV taken from bytes 0 to 11 must match what write
                // stores. A wrong key or altered data makes `doFinal` throw, and the error is
                // reported through the reject below.
                cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, bytes, 0, 12));
                token = new String(cipher.doFinal(bytes, 12, bytes.length - 12), StandardCharsets.UTF_8);
                if (!token.matches("[A-Za-z0-9_-]{64}")) {
                    throw new IllegalStateException("Session invalide");
                }
            }
            JSObject result = new JSObject();
            // A missing credential is sent as JSON null rather than being left out, so the caller
            // always receives both keys.
            result.put("token", token == null ? JSONObject.NULL : token);
            result.put("deviceId", deviceId);
            call.resolve(result);
        } catch (Exception error) {
            call.reject(
                "La session sécurisée ne peut pas être lue. Réinitialisez les données de l’application pour vous reconnecter.",
                error
            );
        }
    }

    @PluginMethod
    public synchronized void write(PluginCall call) {
        try {
            // The key must be present even when its value is null. An explicit null clears the
            // stored token, while a missing key is treated as an error.
            if (!call.getData().has("token")) {
                throw new IllegalArgumentException("Jeton obligatoire");
            }
            String token = call.getString("token");
            SharedPreferences.Editor values = preferences().edit();
            if (token == null) {
                values.remove("credential");
            } else if (token.matches("[A-Za-z0-9_-]{64}")) {
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // No IV is passed, so the keystore chooses a fresh one for each encryption. It is
                // read back with `getIV` and stored ahead of the ciphertext, which read expects to
                // find as the first 12 bytes.
                cipher.init(Cipher.ENCRYPT_MODE, key());
                byte[] encrypted = cipher.doFinal(token.getBytes(StandardCharsets.UTF_8));
                byte[] iv = cipher.getIV();
                byte[] bytes = new byte[iv.length + encrypted.length];
                System.arraycopy(iv, 0, bytes, 0, iv.length);
                System.arraycopy(encrypted, 0, bytes, iv.length, encrypted.length);
                values.putString(
                    "credential",
                    Base64.encodeToString(bytes, Base64.NO_WRAP)
                );
            } else {
                // Only 64-character URL-safe tokens are stored, the same pattern read enforces
                // after decryption, so anything written here also passes that read check.
                throw new IllegalArgumentException("Jeton invalide");
            }
            if (!values.commit()) {
                throw new IllegalStateException("Écriture impossible");
            }
            call.resolve();
        } catch (Exception error) {
            call.reject("La session ne peut pas être sécurisée.", error);
        }
    }
}
