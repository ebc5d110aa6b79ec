/*
 * Stand-in for the carrier one-tap sign-in SDK, a sign-in service that is not rebuilt here: it shows
 * a plain page from the config and makes a token for each login, so that the app's login flow runs.
 */
package authpage;

import android.content.Context;

import org.json.JSONObject;

public interface LoginButtonCallback {

    void onLoginButtonClick(Context context, JSONObject jsonObject);

    void onLoginSuccess(Context context, JSONObject jsonObject);
}
