/*
 * Login request decoded from the JSON string that Flutter sends: app credentials and a theme name.
 */
package account

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.iflytek.assistantos.plugins.account.AccountLoginCall")
data class AccountLoginCall(val appId: String, val appKey: String, val themeMode: String)
