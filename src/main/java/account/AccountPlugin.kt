/*
 * Bridges Flutter and the login dialog over the "/channel/account" method channel. A "login" call
 * decodes an AccountLoginCall from its JSON string argument and starts the controller. A
 * "login_result" call with code 0, or a "dismiss" call, closes the controller. Events from the
 * controller come back through onEvent and are pushed to Flutter as JSON under "login_event".
 * Before onAttachedToEngine runs, channel is null and events are dropped.
 */
package account

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class AccountPlugin(private val context: Context) : FlutterPlugin, MethodChannel.MethodCallHandler,
    AccountLoginDialogController.LoginListener {

    private var channel: MethodChannel? = null

    private var dialogController: AccountLoginDialogController? = null

    /**
     * The controller is created on the first call and kept. Later calls keep the first appId and
     * appKey, refresh only the theme, and start again. Malformed JSON makes decodeFromString
     * throw.
     */
    private fun startLogin(json: String) {
        val call = Json.decodeFromString<AccountLoginCall>(json)
        if (dialogController == null) {
            dialogController = AccountLoginDialogController(
                context,
                call.appId,
                call.appKey,
                call.themeMode,
                this
            )
        }
        dialogController?.setThemeMode(call.themeMode)
        dialogController?.start()
    }

    override fun onEvent(event: AccountLoginEvent) {
        // Uses the default Json instance. The safe call skips sending while channel is null.
        channel?.invokeMethod("login_event", Json.encodeToString(event))
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "/channel/account")
        channel?.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "login" -> {
                startLogin(call.arguments as String)
                // Replies true right away; the login outcome arrives later through login_event.
                result.success(true)
            }
            "login_result" -> {
                // Reads code only when the arguments are a map holding an Int under "code".
                // Anything else gives null, so nothing is dismissed, but the reply is still true.
                val code = (call.arguments as? Map<*, *>)?.get("code") as? Int
                if (code == 0) {
                    dismiss()
                }
                result.success(true)
            }
            "dismiss" -> {
                dismiss()
                result.success(true)
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    private fun dismiss() {
        dialogController?.dismiss()
    }

}
