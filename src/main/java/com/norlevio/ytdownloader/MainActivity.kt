/*
 * Once the Flutter engine is configured, builds a YtDlpBridge from this activity and the engine's
 * binary messenger.
 */
package com.norlevio.ytdownloader

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        YtDlpBridge(this, flutterEngine.dartExecutor.binaryMessenger)
    }
}
