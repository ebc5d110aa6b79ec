/*
 * Registers two plugins with the Flutter engine once the superclass has done its own setup: the
 * account plugin, which gets this activity, and the idata plugin.
 */
package com.iflytek.assistantos

import account.AccountPlugin
import idata.flutter.IdataFlutterPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(AccountPlugin(this))
        flutterEngine.plugins.add(IdataFlutterPlugin())
    }

}
