/*
 * Puts a spinner and its label side by side in a padded LinearLayout, whose default orientation is
 * horizontal. It sets that row as a plain Dialog's content and shows the dialog before returning,
 * so callers receive a dialog already on screen and only need to dismiss it.
 */
package loadingdialog

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/**
 * Makes the loading dialog shown while a login is being confirmed.
 */
class LoginDialogFactory {

    fun create(context: Context, text: String, cancelable: Boolean): Dialog {
        val content = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(48, 48, 48, 48)
            addView(ProgressBar(context))
            addView(TextView(context).apply {
                this.text = text
                setPadding(32, 0, 0, 0)
            })
        }
        return Dialog(context).apply {
            setContentView(content)
            setCancelable(cancelable)
            show()
        }
    }

}
