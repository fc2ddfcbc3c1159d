/*
 * Home-screen widget provider that, on each update, fills every widget instance with the last
 * download title and the total count from the shared widget data, and opens MainActivity when the
 * widget is tapped.
 */
package com.norlevio.ytdownloader

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.SharedPreferences
import android.widget.RemoteViews
import es.antonborri.home_widget.HomeWidgetLaunchIntent
import es.antonborri.home_widget.HomeWidgetProvider
import resources.R

class YtDownloaderWidget : HomeWidgetProvider() {
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
        widgetData: SharedPreferences
    ) {
        appWidgetIds.forEach { widgetId ->
            val views = RemoteViews(context.packageName, R.layout.widget_layout).apply {
                // Last downloaded title + total download count.
                val title = widgetData.getString("last_download_title", "YT Downloader")
                // The count is stored as a string; if it is absent, "0" is shown, giving "0
                // downloads".
                val total = widgetData.getString("total_download_count", "0")
                setTextViewText(R.id.widget_title, title)
                setTextViewText(R.id.widget_count, "$total downloads")

                // Open the app's MainActivity when the widget is tapped.
                val pendingIntent: PendingIntent = HomeWidgetLaunchIntent.getActivity(context, MainActivity::class.java)
                setOnClickPendingIntent(R.id.widget_root, pendingIntent)
            }
            // Each widget id gets its own views object built from the same data.
            appWidgetManager.updateAppWidget(widgetId, views)
        }
    }
}
