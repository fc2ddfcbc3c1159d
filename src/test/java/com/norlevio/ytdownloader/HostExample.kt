/*
 * Drives the app under Robolectric in place of the Dart side: launch starts MainActivity and
 * returns its messenger, send posts a method call on the ytdlp channel and pumps the main looper
 * until an Answer records the reply, and placeWidget shows the app's home-screen widget. The run
 * test takes the call and its arguments from system properties and prints the result and every
 * event the app sends back. With call=widget it instead fills the widget data and prints what the
 * widget shows. The other test classes reuse launch, send and placeWidget.
 */
package com.norlevio.ytdownloader

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import es.antonborri.home_widget.HomeWidgetProvider
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.xmlpull.v1.XmlPullParser
import resources.R
import java.io.File

/**
 * The start: launches MainActivity under Robolectric and acts as the Dart side (see the README). Surefire
 * runs it only when named: mvn -q test -Dtest=HostExample -Dcall=...
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    /**
     * Collects the single reply to a call; every callback sets done, so the loop in send stops on
     * success, error or notImplemented alike.
     */
    class Answer : MethodChannel.Result {
        var done = false
        var value: Any? = null
        var code: String? = null
        var message: String? = null

        override fun success(result: Any?) {
            value = result
            done = true
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            code = errorCode
            message = errorMessage
            done = true
        }

        override fun notImplemented() {
            // Reported as an error code, so callers that treat a null code as success see an
            // unhandled method as a failure.
            code = "notImplemented"
            done = true
        }
    }

    companion object {
        /** Points nativeLibraryDir at the device stand-in, as the package installer would, and starts the app. */
        fun launch(): BinaryMessenger {
            // Set before the activity is built, because setup() runs onCreate, which makes the
            // engine and calls configureFlutterEngine.
            RuntimeEnvironment.getApplication().applicationInfo.nativeLibraryDir =
                File("stubs/native").absolutePath
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            return activity.flutterEngine!!.dartExecutor.binaryMessenger
        }

        /** Sends a call as the Dart side does and runs the main looper until it is answered. */
        fun send(messenger: BinaryMessenger, method: String, arguments: Map<String, Any?> = emptyMap()): Answer {
            val answer = Answer()
            messenger.send("com.ytdownloader/ytdlp", MethodCall(method, arguments), answer)
            // Waits at most 120 s; on timeout the Answer comes back with done still false and both
            // value and code null.
            val deadline = System.currentTimeMillis() + 120_000
            while (!answer.done && System.currentTimeMillis() < deadline) {
                // Idling runs work posted to the main looper, and the sleep gives other threads
                // time to post their reply.
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            return answer
        }

        /** Places the registered widget as a launcher does: its receiver, its provider info's layout. */
        @Suppress("UNCHECKED_CAST")
        fun placeWidget(): View {
            val context = RuntimeEnvironment.getApplication()
            // single() throws unless exactly one receiver in this package handles
            // ACTION_APPWIDGET_UPDATE.
            val receiver = context.packageManager.queryBroadcastReceivers(
                Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(context.packageName),
                PackageManager.GET_META_DATA
            ).single().activityInfo
            // The provider meta-data holds the resource id of the widget's provider XML.
            val info = context.resources.getXml(receiver.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER))
            // Advances to the first start tag, the provider element that carries initialLayout.
            while (info.next() != XmlPullParser.START_TAG) continue
            // Falls back to 0 when the attribute is absent.
            val layout = info.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0)
            val widgets = shadowOf(AppWidgetManager.getInstance(context))
            return widgets.getViewFor(widgets.createWidget(Class.forName(receiver.name) as Class<AppWidgetProvider>, layout))
        }
    }

    @Test
    fun run() {
        // Without -Dcall the run checks ensureReady; call=widget needs no launched activity.
        val call = System.getProperty("call") ?: "ensureReady"
        if (call == "widget") return showWidget()
        val messenger = launch()
        messenger.dartReceiver = { _, event -> println("${event.method} ${event.arguments}") }
        // Unset properties are dropped below, so the bridge sees those keys as absent; for example
        // -Durl=U -DisAudioOnly=yes sends {url=U, isAudioOnly=false}, since toBoolean is true only
        // for "true" in any letter case.
        val arguments = listOf("url", "outputPath", "formatId", "taskId").associateWith { System.getProperty(it) } +
            ("isAudioOnly" to System.getProperty("isAudioOnly")?.toBoolean())
        val answer = send(messenger, call, arguments.filterValues { it != null })
        // A null code counts as success, so a timed-out call prints as result: null.
        println(if (answer.code == null) "result: ${answer.value}" else "error: ${answer.code} ${answer.message}")
    }

    private fun showWidget() {
        val context = RuntimeEnvironment.getApplication()
        val data = context.getSharedPreferences(HomeWidgetProvider.PREFERENCES, Context.MODE_PRIVATE).edit()
        System.getProperty("title")?.let { data.putString("last_download_title", it) }
        System.getProperty("count")?.let { data.putString("total_download_count", it) }
        // commit writes synchronously, so the widget placed next reads the new values.
        data.commit()
        val view = placeWidget()
        println("title: ${view.requireViewById<TextView>(R.id.widget_title).text}")
        println("count: ${view.requireViewById<TextView>(R.id.widget_count).text}")
        // The started activity's class is printed, or null if the click started none.
        view.requireViewById<View>(R.id.widget_root).performClick()
        println("tap starts: ${shadowOf(context).nextStartedActivity?.component?.className}")
    }
}
