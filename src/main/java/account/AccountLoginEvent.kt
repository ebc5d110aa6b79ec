/*
 * Event sent to Flutter as JSON: a numeric event code plus an optional phone and token.
 */
package account

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.iflytek.assistantos.plugins.account.AccountLoginEvent")
class AccountLoginEvent {

    var event = 0

    var phone: String? = null

    var token: String? = null

}
