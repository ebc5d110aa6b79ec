/*
 * Stand-in for the carrier one-tap sign-in SDK, a sign-in service that is not rebuilt here: it shows
 * a plain page from the config and makes a token for each login, so that the app's login flow runs.
 */
package authsdk;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import authpage.LoginPageConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * Runs a one-tap login on one shared instance: showPage only stores the config, which createPage
 * reads, so it must come before preLogin. preLogin keeps the listener and answers 200025 when the
 * app id or key is null or empty; otherwise it shows a dialog and reports 200087 to the page-shown
 * listener. Pressing login unchecked only calls the agreement callback; checked, it answers 103000
 * with a random UUID token. Cancelling answers 200020, and after reset no answer is sent.
 */
public class LoginSdk {

    public interface PageShownListener {
        void onPageShown(String code, JSONObject jsonObject);
    }

    public interface TokenListener {
        void onResult(int code, JSONObject jsonObject);
    }

    private static LoginSdk instance;

    private Context context;

    private LoginPageConfig config;

    private PageShownListener pageShownListener;

    /** The listener of the login in progress; null once reset. */
    private TokenListener pending;

    private Dialog page;

    public static synchronized LoginSdk getInstance(Context context) {
        if (instance == null) {
            instance = new LoginSdk();
        }
        instance.context = context;
        return instance;
    }

    /** Keeps the config; the page shows once the pre-login check passes. */
    public void showPage(LoginPageConfig config) {
        this.config = config;
    }

    public void setPageShownListener(PageShownListener listener) {
        pageShownListener = listener;
    }

    public void preLogin(String appId, String appKey, TokenListener listener) {
        pending = listener;
        if (appId == null || appId.isEmpty() || appKey == null || appKey.isEmpty()) {
            answer("200025", null);
            return;
        }
        page = createPage();
        page.show();
        if (pageShownListener != null) {
            pageShownListener.onPageShown("200087", new JSONObject());
        }
    }

    public void close() {
        if (page != null) {
            page.dismiss();
            page = null;
        }
    }

    public void reset() {
        pending = null;
    }

    private void answer(String resultCode, String token) {
        if (pending == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("resultCode", resultCode);
            json.putOpt("token", token);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        pending.onResult(Integer.parseInt(resultCode), json);
    }

    private int drawable(String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    private Dialog createPage() {
        float density = context.getResources().getDisplayMetrics().density;
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(config.backgroundColor);
        if (config.customView != null) {
            content.addView(config.customView, ViewGroup.LayoutParams.MATCH_PARENT, (int) (config.customViewHeight * density));
        }
        TextView slogan = new TextView(context);
        slogan.setText(config.slogan);
        slogan.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.sloganSize);
        slogan.setTypeface(null, config.sloganBold ? Typeface.BOLD : Typeface.NORMAL);
        content.addView(slogan);

        CheckBox agreement = new CheckBox(context);
        agreement.setText(config.agreementText == null ? null : config.agreementText.replace("$$", ""));
        agreement.setTextColor(config.agreementTextColor);
        agreement.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.agreementTextSize);
        StateListDrawable icons = new StateListDrawable();
        icons.addState(new int[]{android.R.attr.state_checked}, context.getDrawable(drawable(config.checkedIcon)));
        icons.addState(new int[0], context.getDrawable(drawable(config.uncheckedIcon)));
        agreement.setButtonDrawable(icons);
        agreement.setOnCheckedChangeListener((view, checked) -> {
            if (config.agreementListener != null) {
                config.agreementListener.onAgreementChanged(checked);
            }
        });
        content.addView(agreement);

        Button login = new Button(context);
        login.setText("一键登录");
        login.setTextColor(0xFFFFFFFF);
        login.setBackgroundResource(drawable(config.loginButtonImage));
        login.setBackgroundTintList(ColorStateList.valueOf(config.buttonColor));
        login.setOnClickListener(view -> onLoginPressed(agreement.isChecked()));
        content.addView(login);

        Dialog dialog = new Dialog(context);
        dialog.setContentView(content);
        dialog.setOnCancelListener(d -> answer("200020", null));
        return dialog;
    }

    private void onLoginPressed(boolean agreed) {
        if (!agreed) {
            if (config.agreementCallback != null) {
                config.agreementCallback.onClick(context, new JSONObject());
            }
            return;
        }
        if (config.loginButtonCallback != null) {
            config.loginButtonCallback.onLoginButtonClick(context, new JSONObject());
        }
        answer("103000", UUID.randomUUID().toString());
        if (config.loginButtonCallback != null) {
            config.loginButtonCallback.onLoginSuccess(context, new JSONObject());
        }
    }
}
