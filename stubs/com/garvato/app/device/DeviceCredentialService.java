/*
 * Stand-in for the device's credential service (Google sign-in), which Robolectric never answers:
 * a shadow of android.credentials.CredentialManager whose getCredential holds the request as the
 * account sheet does until the user answers. choose() gives a Google ID token credential whose
 * JWT names the requested server client id as its audience; cancel() gives the user-cancelled
 * error.
 */
package com.garvato.app.device;

import android.content.Context;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;
import android.util.Base64;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(value = CredentialManager.class, minSdk = 34)
public class DeviceCredentialService {
    private static final String ACCOUNT = "utilisateur@example.com";
    private static String clientId;
    private static Executor executor;
    private static OutcomeReceiver<GetCredentialResponse, GetCredentialException> receiver;

    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal signal,
                                 Executor executor, OutcomeReceiver<GetCredentialResponse, GetCredentialException> receiver) {
        clientId = GetSignInWithGoogleOption.createFrom(
            request.getCredentialOptions().get(0).getCredentialRetrievalData()
        ).getServerClientId();
        DeviceCredentialService.executor = executor;
        DeviceCredentialService.receiver = receiver;
    }

    /** The server client id that the open account sheet was asked for, or null when none is open. */
    public static String sheet() {
        return receiver == null ? null : clientId;
    }

    /** The user picks the device's account. */
    public static void choose() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        JSONObject claims = new JSONObject().put("iss", "https://accounts.google.com").put("aud", clientId)
            .put("sub", Integer.toString(ACCOUNT.hashCode() & 0x7fffffff)).put("email", ACCOUNT)
            .put("iat", now).put("exp", now + 3600);
        String token = part("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + part(claims.toString()) + ".";
        GoogleIdTokenCredential credential = new GoogleIdTokenCredential.Builder().setId(ACCOUNT).setIdToken(token).build();
        Credential answer = new Credential(credential.getType(), credential.getData());
        answer(receiver -> receiver.onResult(new GetCredentialResponse(answer)));
    }

    /** The user closes the sheet. */
    public static void cancel() {
        answer(receiver -> receiver.onError(
            new GetCredentialException(GetCredentialException.TYPE_USER_CANCELED, "Annulé par l’utilisateur")
        ));
    }

    private static void answer(java.util.function.Consumer<OutcomeReceiver<GetCredentialResponse, GetCredentialException>> answer) {
        OutcomeReceiver<GetCredentialResponse, GetCredentialException> waiting = receiver;
        receiver = null;
        executor.execute(() -> answer.accept(waiting));
    }

    private static String part(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    @Resetter
    public static void reset() {
        receiver = null;
    }
}
