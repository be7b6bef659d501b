/*
 * Stand-in for the Facebook login service: answers the com.facebook.FacebookActivity intent that the
 * SDK starts for result (request code 0xface) as that activity does once the user has logged in,
 * with a new access token for the request's app id and permissions.
 */
package com.garvato.app.device;

import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.login.LoginClient;

import java.util.Date;
import java.util.UUID;

public final class FacebookLoginService {
    private FacebookLoginService() {}

    public static boolean handles(Intent intent) {
        return intent.getComponent() != null && "com.facebook.FacebookActivity".equals(intent.getComponent().getClassName());
    }

    /** The result data of a login that the user accepted. */
    public static Intent accept(Intent login) {
        LoginClient.Request request = login.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        AccessToken token = new AccessToken(
            "EAA" + UUID.randomUUID().toString().replace("-", ""), request.getApplicationId(), "10000001",
            request.getPermissions(), null, null, AccessTokenSource.WEB_VIEW,
            new Date(System.currentTimeMillis() + 60L * 24 * 3600 * 1000), new Date(), null
        );
        return new Intent().putExtra("com.facebook.LoginFragment:Result", LoginClient.Result.createTokenResult(request, token));
    }
}
