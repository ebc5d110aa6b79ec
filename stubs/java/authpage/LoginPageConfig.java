/*
 * Stand-in for the carrier one-tap sign-in SDK, a sign-in service that is not rebuilt here: it shows
 * a plain page from the config and makes a token for each login, so that the app's login flow runs.
 */
package authpage;

import android.view.View;

/** The page's settings; the page acts on the custom view, slogan, agreement and login button. */
public class LoginPageConfig {

    public View customView;
    public int customViewHeight;
    public String slogan;
    public int sloganOffsetY;
    public int sloganSize;
    public boolean sloganBold;
    public String loginButtonImage;
    public int buttonColor;
    public LoginButtonCallback loginButtonCallback;
    public AgreementListener agreementListener;
    public AgreementCallback agreementCallback;
    public String agreementText;
    public String[] agreementLinks;
    public int agreementTextSize;
    public int agreementTextColor;
    public int agreementLinkColor;
    public boolean agreementBold;
    public boolean agreementUnderline;
    public boolean agreementVisible;
    public String agreementErrorText;
    public int agreementTopMargin;
    public String checkedIcon;
    public String uncheckedIcon;
    public int checkBoxWidth;
    public int checkBoxHeight;
    public int backgroundColor;
    public int titleColor;
    public boolean titleBarVisible;
    public int titleStyle;
    public int titleBarHeight;
    public int loginButtonMargin;
    public boolean loginButtonMarginCentered;
    public int loginButtonTopMargin;
    public int closeButtonWidth;
    public int closeButtonHeight;
    public int loginButtonWidth;
    public int loginButtonHeight;
    public int dialogWidth;
    public int dialogHeight;
    public int dialogGravity;

    /** Told each time the agreement box is ticked or unticked. */
    public interface AgreementListener {
        void onAgreementChanged(boolean agreed);
    }

    public static class LoginPageConfigBuilder {

        private final LoginPageConfig config = new LoginPageConfig();

        public void setBackgroundColor(int color) {
            config.backgroundColor = color;
        }

        public void setTitleColor(int color) {
            config.titleColor = color;
        }

        public void setTitleBarVisible(boolean visible) {
            config.titleBarVisible = visible;
        }

        public void setTitleStyle(int style) {
            config.titleStyle = style;
        }

        public void setTitleBarHeight(int height) {
            config.titleBarHeight = height;
        }

        public void setButtonColor(int color) {
            config.buttonColor = color;
        }

        public void setLoginButtonMargin(int margin, boolean centered) {
            config.loginButtonMargin = margin;
            config.loginButtonMarginCentered = centered;
        }

        public void setLoginButtonTopMargin(int margin) {
            config.loginButtonTopMargin = margin;
        }

        public void setCloseButtonSize(int width, int height) {
            config.closeButtonWidth = width;
            config.closeButtonHeight = height;
        }

        public void setLoginButtonSize(int width, int height) {
            config.loginButtonWidth = width;
            config.loginButtonHeight = height;
        }

        public void setSlogan(String slogan, int offsetY, int size, boolean bold) {
            config.slogan = slogan;
            config.sloganOffsetY = offsetY;
            config.sloganSize = size;
            config.sloganBold = bold;
        }

        /** A drawable of the app's resources, by name. */
        public void setLoginButtonImage(String image) {
            config.loginButtonImage = image;
        }

        public void setLoginButtonCallback(LoginButtonCallback callback) {
            config.loginButtonCallback = callback;
        }

        public void setCustomView(View view) {
            config.customView = view;
        }

        public void setCustomViewHeight(int height) {
            config.customViewHeight = height;
        }

        public void setAgreementListener(AgreementListener listener) {
            config.agreementListener = listener;
        }

        public void setAgreementTopMargin(int margin) {
            config.agreementTopMargin = margin;
        }

        /** Drawables of the app's resources, by name. */
        public void setCheckBoxIcons(String checked, String unchecked, int width, int height) {
            config.checkedIcon = checked;
            config.uncheckedIcon = unchecked;
            config.checkBoxWidth = width;
            config.checkBoxHeight = height;
        }

        public void setAgreementCallback(AgreementCallback callback) {
            config.agreementCallback = callback;
        }

        public void setAgreementErrorText(String text) {
            config.agreementErrorText = text;
        }

        public void setAgreementVisible(boolean visible) {
            config.agreementVisible = visible;
        }

        /** The text, then up to four link names and addresses. */
        public void setAgreementText(String text, String name1, String url1, String name2, String url2,
                                     String name3, String url3, String name4, String url4) {
            config.agreementText = text;
            config.agreementLinks = new String[]{name1, url1, name2, url2, name3, url3, name4, url4};
        }

        public void setAgreementTextStyle(int size, int color, int linkColor, boolean bold, boolean underline) {
            config.agreementTextSize = size;
            config.agreementTextColor = color;
            config.agreementLinkColor = linkColor;
            config.agreementBold = bold;
            config.agreementUnderline = underline;
        }

        public LoginPageConfigBuilder setDialogSize(int width, int height) {
            config.dialogWidth = width;
            config.dialogHeight = height;
            return this;
        }

        public void setDialogGravity(int gravity) {
            config.dialogGravity = gravity;
        }

        public LoginPageConfig build() {
            return config;
        }
    }
}
