/*
 * Runs Google and Facebook sign-in for the web layer and returns only the raw provider token: a
 * Google ID token as "credential" or a Facebook access token as "accessToken". Both methods share
 * the single `pending` slot, so only one sign-in can be in flight across both providers. Each
 * method checks its input on the calling thread, claims `pending`, then starts the provider flow
 * on the UI thread. Every outcome clears `pending` before it settles the call. Facebook results
 * come back through `handleOnActivityResult`, which hands them to the `CallbackManager` created by
 * the most recent Facebook login.
 */
package com.garvato.app;

import android.content.Intent;

import androidx.core.content.ContextCompat;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException;
import androidx.credentials.exceptions.GetCredentialUnsupportedException;
import androidx.credentials.exceptions.NoCredentialException;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.Arrays;

@CapacitorPlugin(name = "GarvatoIdentity", requestCodes = 0xface)
public class GarvatoIdentityPlugin extends Plugin {
    /**
     * The call whose sign-in is in progress, or null when none is. It is set before the UI-thread
     * work is posted, so a second request that arrives in the meantime is already refused.
     */
    private PluginCall pending;
    /**
     * Created anew on each Facebook login and read by handleOnActivityResult. It stays null until
     * the first Facebook login starts.
     */
    private CallbackManager facebookCallbacks;

    @PluginMethod
    public void google(PluginCall call) {
        String clientId = call.getString("clientId");
        // Only client IDs that end with the OAuth web-client suffix pass this check. A null or
        // empty value fails here, before `pending` is touched.
        if (clientId == null || !clientId.endsWith(".apps.googleusercontent.com")) {
            call.reject("Configuration Google invalide.");
            return;
        }
        if (pending != null) {
            call.reject("Une connexion est déjà en cours.");
            return;
        }
        pending = call;
        // The credential request needs the current Activity to show its account picker, so it is
        // built and started on the UI thread.
        getActivity().runOnUiThread(() -> {
            try {
                GetSignInWithGoogleOption option = new GetSignInWithGoogleOption.Builder(clientId).build();
                GetCredentialRequest request = new GetCredentialRequest.Builder()
                    .addCredentialOption(option).build();
                CredentialManager.create(getContext()).getCredentialAsync(
                    getActivity(),
                    request,
                    null,
                    ContextCompat.getMainExecutor(getContext()),
                    new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                        @Override
                        public void onResult(GetCredentialResponse result) {
                            // `pending` is cleared before any checks, so a malformed credential
                            // below still frees the slot for a new attempt.
                            pending = null;
                            try {
                                // The Google ID option returns its result as a CustomCredential
                                // whose type string names the Google ID token. Any other
                                // credential class or type is rejected instead of being parsed.
                                if (!(result.getCredential() instanceof CustomCredential)) {
                                    throw new IllegalStateException("Identité Google invalide");
                                }
                                if (!GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(
                                        ((CustomCredential) result.getCredential()).getType()
                                    )) {
                                    throw new IllegalStateException("Le fournisseur Android n’a pas renvoyé un jeton Google.");
                                }
                                GoogleIdTokenCredential credential = GoogleIdTokenCredential.createFrom(
                                    ((CustomCredential) result.getCredential()).getData()
                                );
                                JSObject response = new JSObject();
                                response.put("credential", credential.getIdToken());
                                call.resolve(response);
                            } catch (Exception error) {
                                call.reject("La connexion Google a échoué.", error);
                            }
                        }

                        @Override
                        public void onError(GetCredentialException error) {
                            pending = null;
                            // Each failure class is mapped to a distinct error code
                            // (google_cancelled, google_no_credential,
                            // google_provider_unavailable, google_identity_error) so the web layer
                            // can tell the cases apart. A cancellation can also come from a
                            // package or certificate mismatch, which is why its message mentions
                            // the OAuth setup.
                            if (error instanceof GetCredentialCancellationException) {
                                call.reject(
                                    "La connexion Google n’a pas abouti. Si vous ne l’avez pas annulée, vérifiez la configuration OAuth Android (nom du package et empreinte SHA-1 du certificat).",
                                    "google_cancelled",
                                    error
                                );
                            } else if (error instanceof NoCredentialException) {
                                call.reject("Aucun compte Google disponible pour cette connexion.", "google_no_credential", error);
                            } else if (error instanceof GetCredentialProviderConfigurationException ||
                                error instanceof GetCredentialUnsupportedException) {
                                call.reject(
                                    "La connexion Google n’est pas disponible sur cet appareil. Vérifiez les services Google et la configuration de l’application.",
                                    "google_provider_unavailable",
                                    error
                                );
                            } else {
                                call.reject(
                                    "La connexion Google a échoué. Vérifiez la configuration OAuth Android (application et empreinte du certificat).",
                                    "google_identity_error",
                                    error
                                );
                            }
                        }
                    }
                );
            } catch (Exception error) {
                // Reached when building or starting the request throws synchronously. No callback
                // will fire in that case, so `pending` must be cleared here or every later sign-in
                // would be refused.
                pending = null;
                call.reject("La connexion Google ne peut pas démarrer.", error);
            }
        });
    }

    @PluginMethod
    public void facebook(PluginCall call) {
        String appId = call.getString("appId");
        // The call is rejected unless `appId` equals exactly the app ID in BuildConfig and a client
        // token is configured. A null appId is rejected too.
        if (appId == null || !appId.equals(BuildConfig.FACEBOOK_APP_ID) ||
            BuildConfig.FACEBOOK_CLIENT_TOKEN.isEmpty()) {
            call.reject("La connexion Facebook doit être configurée pour cette application Android.");
            return;
        }
        if (pending != null) {
            call.reject("Une connexion est déjà en cours.");
            return;
        }
        pending = call;
        getActivity().runOnUiThread(() -> {
            try {
                FacebookSdk.setApplicationId(appId);
                FacebookSdk.setClientToken(BuildConfig.FACEBOOK_CLIENT_TOKEN);
                // Automatic app-event logging and advertiser-ID collection are switched off before
                // `sdkInitialize`, so they are already set when the SDK starts.
                FacebookSdk.setAutoLogAppEventsEnabled(false);
                FacebookSdk.setAdvertiserIDCollectionEnabled(false);
                FacebookSdk.sdkInitialize(getContext());
                // A fresh manager is stored in the field so that activity results from this login
                // reach the callback registered just below.
                facebookCallbacks = CallbackManager.Factory.create();
                LoginManager loginManager = LoginManager.getInstance();
                // This behaviour uses the native Facebook app when one is available and falls back
                // to a web login otherwise.
                loginManager.setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
                loginManager.registerCallback(facebookCallbacks, new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult result) {
                        pending = null;
                        JSObject response = new JSObject();
                        // The token string is copied into the response before `logOut`, which
                        // clears the SDK's current access token, so no Facebook session remains on
                        // the native side.
                        response.put("accessToken", result.getAccessToken().getToken());
                        loginManager.logOut();
                        call.resolve(response);
                    }

                    @Override
                    public void onCancel() {
                        pending = null;
                        call.reject("La connexion Facebook a été annulée.");
                    }

                    @Override
                    public void onError(FacebookException error) {
                        pending = null;
                        call.reject("La connexion Facebook a échoué.", error);
                    }
                });
                // Asks for profile, email and birthday read permissions. The result comes back
                // through handleOnActivityResult.
                loginManager.logInWithReadPermissions(
                    getActivity(),
                    Arrays.asList("public_profile", "email", "user_birthday")
                );
            } catch (Exception error) {
                pending = null;
                call.reject("La connexion Facebook ne peut pas démarrer.", error);
            }
        });
    }

    @Override
    protected void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        // The null check skips forwarding until a Facebook login has created a manager. `super` is
        // still called for every result.
        if (facebookCallbacks != null) {
            facebookCallbacks.onActivityResult(requestCode, resultCode, data);
        }
        super.handleOnActivityResult(requestCode, resultCode, data);
    }
}
