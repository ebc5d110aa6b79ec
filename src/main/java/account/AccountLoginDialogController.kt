/*
 * Drives one run of the login SDK's one-tap page and reports each step to a LoginListener as
 * AccountLoginEvent objects with numeric codes. start() resets state and agreement, emits event 1,
 * and calls launch(), which shows the page built by createPageConfig and calls preLogin; the SDK
 * answers in onVerifyResult. The state field links the callbacks: Checking while the pre-check
 * runs, Shown once the page reports its code, Confirm after the login button is pressed, and Idle
 * after a reset. The login button, the close and other-login views and the SDK callbacks emit
 * their own event codes, and the exit paths dismiss the loading dialog and close the SDK.
 */
package account

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.iflytek.assistantos.R
import org.json.JSONObject
import authpage.AgreementCallback
import authpage.LoginButtonCallback
import authpage.LoginPageConfig
import authsdk.LoginSdk
import loadingdialog.LoginDialogFactory

/**
 * appId and appKey are fixed for the controller's life, while themeMode can be changed through
 * setThemeMode.
 */
class AccountLoginDialogController(
    private val context: Context,
    private val appId: String,
    private val appKey: String,
    private var themeMode: String,
    private val listener: LoginListener
) {

    interface LoginListener {

        fun onEvent(event: AccountLoginEvent)

    }

    /**
     * onVerifyResult reads the state to decide whether a verify result is reported as a failure
     * (Checking) or carries the token (Confirm).
     */
    enum class LoginState {

        Idle,

        Checking,

        Shown,

        Confirm

    }

    private val sdk = LoginSdk.getInstance(context)

    /**
     * Read once at construction and shown by the loading dialog that opens on a login button
     * click.
     */
    val loadingText = context.getString(R.string.login_loading_content)

    private var state = LoginState.Idle

    /**
     * The loading dialog exists only after a login button click and is null before that, so every
     * dismiss goes through a safe call.
     */
    private var dialog: Dialog? = null

    /**
     * Mirrors the agreement checkbox through onAgreementChanged and is cleared in start. Only the
     * agreement callback reads it, to decide whether to show the toast.
     */
    private var agreed: Boolean = false

    /**
     * Set from the verify result that arrives while in Confirm, then sent with event 6 when login
     * succeeds.
     */
    private var token: String? = null

    /**
     * A new config is built on each launch, so it uses the current themeMode. Only the exact value
     * "dark" picks the 5A7DFF colour and the 4A88FF title style; any other value, such as "light",
     * picks the light variants.
     */
    private fun createPageConfig(): LoginPageConfig {
        val isDark = themeMode == "dark"
        val loginBtnColor = if (isDark) {
            ContextCompat.getColor(context, R.color.auth_color_5A7DFF)
        } else {
            ContextCompat.getColor(context, R.color.auth_color_426CFF)
        }
        val titleStyleRes = if (isDark) R.style.Widget_App_Text_S17_4A88FF else R.style.Widget_App_Text_S17_4269FF
        val builder = LoginPageConfig.LoginPageConfigBuilder()
        builder.setBackgroundColor(0xFF5269FF.toInt())
        builder.setTitleColor(Color.WHITE)
        builder.setTitleBarVisible(true)
        builder.setTitleStyle(titleStyleRes)
        builder.setTitleBarHeight(60)
        builder.setButtonColor(loginBtnColor)
        builder.setLoginButtonMargin(27, true)
        builder.setLoginButtonTopMargin(117)
        builder.setCloseButtonSize(40, 40)
        builder.setLoginButtonSize(-1, 40)
        builder.setSlogan(context.getString(R.string.login_page_title), -1, 15, true)
        builder.setLoginButtonImage("free_login_btn")
        // A click moves to Confirm so that the next verify result stores the token, emits event 4,
        // and opens the loading dialog only when the SDK passes a non-null context.
        builder.setLoginButtonCallback(object : LoginButtonCallback {
            override fun onLoginButtonClick(context: Context?, jsonObject: JSONObject?) {
                state = LoginState.Confirm
                sendEvent(4, null, null)
                context?.let {
                    dialog = LoginDialogFactory().create(it, loadingText, false)
                }
            }

            // Emits event 6 with whatever token onVerifyResult stored, then closes the loading
            // dialog and the SDK.
            override fun onLoginSuccess(context: Context?, jsonObject: JSONObject?) {
                sendEvent(6, null, token)
                dialog?.dismiss()
                sdk.close()
            }
        })
        // The inflated custom view has no parent. vQuit leads to onCloseClicked and vLogin to
        // onOtherLoginClicked.
        builder.setCustomView(LayoutInflater.from(context).inflate(R.layout.view_login_custom, null).apply {
            findViewById<FrameLayout>(R.id.vQuit).setOnClickListener(::onCloseClicked)
            findViewById<TextView>(R.id.vLogin).setOnClickListener(::onOtherLoginClicked)
        })
        builder.setCustomViewHeight(210)
        builder.setAgreementListener(::onAgreementChanged)
        builder.setAgreementTopMargin(0)
        builder.setCheckBoxIcons("icon_login_checked", "icon_login_unchecked", 16, 16)
        // Uses the controller's own context for the toast because the callback's context parameter
        // may be null.
        builder.setAgreementCallback(object : AgreementCallback {
            override fun onClick(context: Context?, jsonObject: JSONObject?) {
                if (!agreed) {
                    Toast.makeText(this@AccountLoginDialogController.context, R.string.login_agreement_check, Toast.LENGTH_SHORT).show()
                }
            }
        })
        builder.setAgreementErrorText(context.getString(R.string.login_agreement_check))
        builder.setAgreementVisible(true)
        // Two linked titles, each followed by its page address, with the four remaining title and
        // address slots left null.
        builder.setAgreementText(
            "我已阅读并同意隐私政策、用户服务协议及\$\$运营商条款\$\$",
            "隐私政策",
            "https://docs.example/privacyPolicy.html",
            "用户服务协议",
            "https://docs.example/userAgreement.html",
            null,
            null,
            null,
            null
        )
        builder.setAgreementTextStyle(12,
            Color.parseColor("#ff666666"),
            Color.parseColor("#ff5269ff"),
            false,
            false)
        builder.setDialogSize(-1, 298).setDialogGravity(1)
        return builder.build()
    }

    /**
     * Event 8 is emitted only after the dialog and the SDK are closed.
     */
    private fun onCloseClicked(view: View) {
        dialog?.dismiss()
        sdk.close()
        sendEvent(8, null, null)
    }

    /**
     * Emits event 7, the same code onVerifyResult sends for a failed pre-check, so the listener
     * cannot tell the two cases apart by the code alone.
     */
    private fun onOtherLoginClicked(view: View) {
        dialog?.dismiss()
        sdk.close()
        sendEvent(7, null, null)
    }

    private fun onAgreementChanged(agreed: Boolean) {
        this.agreed = agreed
    }

    /**
     * Builds a new event for each call. Every caller here passes null for phone.
     */
    private fun sendEvent(event: Int, phone: String?, token: String?) {
        listener.onEvent(AccountLoginEvent().also {
            it.event = event
            it.phone = phone
            it.token = token
        })
    }

    /**
     * Order: show the page, register the page-shown listener, then start preLogin with this
     * controller's credentials.
     */
    private fun launch() {
        sdk.showPage(createPageConfig())
        sdk.setPageShownListener(::onPageShown)
        sdk.preLogin(appId, appKey, ::onVerifyResult)
    }

    /**
     * Only code "200087" moves to Shown and emits event 2. Any other code is ignored and the state
     * stays as it was.
     */
    private fun onPageShown(code: String, jsonObject: JSONObject) {
        if (code == "200087") {
            sendEvent(2, null, null)
            state = LoginState.Shown
        }
    }

    /**
     * Trace: in Checking, resultCode "103000" does nothing and any other value emits event 7. In
     * Confirm, the token is stored. In Shown or Idle, nothing is done.
     */
    private fun onVerifyResult(code: Int, jsonObject: JSONObject) {
        val resultCode = jsonObject.optString("resultCode")
        when (state) {
            LoginState.Checking -> {
                if (resultCode != "103000") {
                    sendEvent(7, null, null)
                }
            }
            LoginState.Confirm -> {
                token = jsonObject.optString("token")
            }
            else -> {}
        }
        // This check runs after the when, so a "200020" received in Checking first emits event 7
        // and then resets to Idle.
        if (resultCode == "200020") {
            state = LoginState.Idle
            sdk.reset()
        }
    }

    /**
     * Unlike the close and other-login paths, this emits no event and leaves state unchanged.
     */
    fun dismiss() {
        dialog?.dismiss()
        sdk.close()
    }

    /**
     * Takes effect only at the next createPageConfig, which is the next start. A page already on
     * screen keeps its colours.
     */
    fun setThemeMode(theme: String) {
        themeMode = theme
    }

    /**
     * State and agreement are reset before event 1 and launch, so callbacks from the SDK see
     * Checking.
     */
    fun start() {
        state = LoginState.Checking
        agreed = false
        sendEvent(1, null, null)
        launch()
    }

}
