/*
 * Places the home-screen widget twice: first with no widget data, expecting default texts, then
 * after saving a title and count to the home_widget preferences, expecting those values. Finally
 * it checks that tapping the widget root starts MainActivity.
 */
package com.norlevio.ytdownloader

import android.content.Context
import android.view.View
import android.widget.TextView
import com.norlevio.ytdownloader.HostExample.Companion.placeWidget
import es.antonborri.home_widget.HomeWidgetProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import resources.R

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    @Test
    fun widgetShowsWidgetDataAndOpensTheApp() {
        val context = RuntimeEnvironment.getApplication()
        assertEquals(listOf("YT Downloader", "0 downloads"), texts(placeWidget()))
        context.getSharedPreferences(HomeWidgetProvider.PREFERENCES, Context.MODE_PRIVATE).edit()
            .putString("last_download_title", "Clip").putString("total_download_count", "3").commit()
        val widget = placeWidget()
        assertEquals(listOf("Clip", "3 downloads"), texts(widget))
        widget.requireViewById<View>(R.id.widget_root).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(context).nextStartedActivity.component?.className)
    }

    /**
     * Reads the title text first and the count text second, matching the expected lists.
     */
    private fun texts(widget: View) =
        listOf(R.id.widget_title, R.id.widget_count).map { widget.requireViewById<TextView>(it).text.toString() }
}
