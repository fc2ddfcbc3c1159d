/*
 * Connects a Flutter method channel to the yt-dlp wrapper library so Dart can check readiness,
 * read the version, resolve a stream URL, fetch video metadata and download files. The constructor
 * starts a background warm-up and update thread and installs the call handler, which hands each
 * call to a new worker thread. Every worker first calls ensureInitialized, which shares the
 * initialized flag and initLock with all other threads, and then runs a request. Results and
 * download progress are posted back through mainHandler, so Flutter is only called on the main
 * thread.
 */
package com.norlevio.ytdownloader

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.yausername.ffmpeg.FFmpeg
import com.yausername.youtubedl_android.YoutubeDL
import com.yausername.youtubedl_android.YoutubeDLRequest
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import org.json.JSONTokener

class YtDlpBridge(private val context: Context, messenger: BinaryMessenger) {
    /**
     * The Dart side must open a channel with this exact name, or its calls never reach this
     * handler.
     */
    private val channel = MethodChannel(messenger, "com.ytdownloader/ytdlp")
    /**
     * Workers never answer Flutter directly; each result, error and progress event goes through
     * this handler to the main looper.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    companion object {
        private const val TAG = "YtDlpBridge"

        // Initializes the library on the calling thread and reports success to Dart.
        fun ensureReady(bridge: YtDlpBridge, result: MethodChannel.Result) {
            // Init failure is reported as success(false) rather than as a channel error, so Dart
            // only ever receives a boolean.
            var ready: Boolean
            try {
                bridge.ensureInitialized()
                ready = true
            } catch (e: Exception) {
                Log.e(TAG, "ensureReady init failed", e)
                ready = false
            }
            bridge.mainHandler.post { result.success(ready) }
        }

        // Any failure, whether in init or in the version call, yields success(null) instead of an
        // error.
        fun fetchVersion(bridge: YtDlpBridge, result: MethodChannel.Result) {
            var version: String? = null
            try {
                bridge.ensureInitialized()
                version = YoutubeDL.getInstance().version(bridge.context)
            } catch (e: Exception) {
                // Version stays null when the library is unavailable.
            }
            bridge.mainHandler.post { result.success(version) }
        }
    }

    private val initLock = Any()
    @Volatile private var initialized = false

    init {
        // Warm up library + FFmpeg off the main thread, then try a silent update
        // throttled to at most once every 3 days.
        Thread {
            try {
                ensureInitialized()

                val prefs = context.getSharedPreferences("ytdlp_prefs", Context.MODE_PRIVATE)
                val lastUpdate = prefs.getLong("last_ytdlp_update_ok", 0L)
                // 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms.
                val threeDaysMs = 3L * 24 * 60 * 60 * 1000
                // The default of 0 makes the first launch always update; the timestamp is saved
                // only after a successful update, so a failed update retries on the next launch.
                if (System.currentTimeMillis() - lastUpdate > threeDaysMs) {
                    try {
                        val status = YoutubeDL.getInstance()
                            .updateYoutubeDL(context, YoutubeDL.UpdateChannel.STABLE)
                        prefs.edit().putLong("last_ytdlp_update_ok", System.currentTimeMillis()).apply()
                        Log.i(TAG, "yt-dlp update status=$status version=${YoutubeDL.getInstance().version(context)}")
                    } catch (e: Exception) {
                        Log.e(TAG, "yt-dlp update failed (will retry next launch)", e)
                    }
                } else {
                    Log.i(TAG, "yt-dlp update skipped (recent); version=${YoutubeDL.getInstance().version(context)}")
                }
            } catch (e: Exception) {
                Log.e(TAG, "YoutubeDL init failed", e)
            }
        }.start()

        // Runs on the main thread: calls with missing arguments are answered at once, and all
        // library work is moved to a worker thread.
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "ensureReady" -> Thread { ensureReady(this, result) }.start()
                "getVersion" -> Thread { fetchVersion(this, result) }.start()
                "getStreamUrl" -> {
                    val url = call.argument<String>("url")
                    // A missing isAudioOnly flag counts as false, which means a video download.
                    val isAudioOnly = call.argument<Boolean>("isAudioOnly") ?: false
                    if (url != null) {
                        getStreamUrl(url, isAudioOnly, result)
                    } else {
                        result.error("INVALID_URL", "URL is null", null)
                    }
                }
                "download" -> {
                    val url = call.argument<String>("url")
                    val outputPath = call.argument<String>("outputPath")
                    val isAudioOnly = call.argument<Boolean>("isAudioOnly") ?: false
                    val formatId = call.argument<String>("formatId") ?: ""
                    // The task id falls back to outputPath, then to an empty string; it names the
                    // running process and tags each progress event.
                    val taskId = call.argument<String>("taskId") ?: outputPath ?: ""
                    if (url != null && outputPath != null) {
                        download(url, outputPath, isAudioOnly, formatId, taskId, result)
                    } else {
                        result.error("INVALID_ARGS", "URL or outputPath is null", null)
                    }
                }
                "getVideoInfo" -> {
                    val url = call.argument<String>("url")
                    if (url != null) {
                        getVideoInfo(url, result)
                    } else {
                        result.error("INVALID_URL", "URL is null", null)
                    }
                }
                else -> result.notImplemented()
            }
        }
    }

    private fun ensureInitialized() {
        // Fast path that avoids taking the lock once setup is done.
        if (initialized) return
        synchronized(initLock) {
            // Checked again under the lock, because another thread may have finished setup while
            // this one waited.
            if (initialized) return
            // If this throws, initialized stays false and the exception reaches the caller, so the
            // next call tries again.
            YoutubeDL.getInstance().init(context)
            try {
                // An FFmpeg failure is only logged, so the flag is still set and FFmpeg is not
                // retried.
                FFmpeg.getInstance().init(context)
            } catch (e: Exception) {
                Log.e(TAG, "FFmpeg init failed (merges will not work)", e)
            }
            initialized = true
        }
    }

    private fun download(
        url: String,
        outputPath: String,
        isAudioOnly: Boolean,
        formatId: String,
        taskId: String,
        result: MethodChannel.Result
    ) {
        Thread {
            try {
                ensureInitialized()
                val request = YoutubeDLRequest(url).apply {
                    addOption("-o", outputPath)
                    addOption("--no-playlist")
                    addOption("--progress")
                    addOption("--newline")

                    // Precedence: an explicit formatId other than "best" wins, for example "137"
                    // gives -f 137; a blank id with isAudioOnly gives bestaudio/best; otherwise
                    // the 1080p-capped chain applies.
                    if (formatId.isNotBlank() && formatId != "best") {
                        addOption("-f", formatId)
                    } else if (isAudioOnly) {
                        addOption("-f", "bestaudio/best")
                    } else {
                        // Cap video downloads at 1080p.
                        addOption("-f", "best[height<=1080]/bestvideo[height<=1080]+bestaudio/best")
                    }

                    // The merged container is set only for video; audio-only downloads keep the
                    // source extension.
                    if (!isAudioOnly) {
                        addOption("--merge-output-format", "mp4")
                    }
                }

                // The callback runs off the main thread, so each progress value and output line is
                // posted with the taskId for Dart to match it to a download.
                val response = YoutubeDL.getInstance().execute(request, taskId) { progress, _, line ->
                    mainHandler.post {
                        channel.invokeMethod("ytdlpProgress", mapOf(
                            "taskId" to taskId,
                            "progress" to progress,
                            "line" to line
                        ))
                    }
                }
                // On success Dart gets back the outputPath string it sent, unchanged.
                if (response.exitCode == 0) {
                    mainHandler.post { result.success(outputPath) }
                } else {
                    // A nonzero exit is returned as an error carrying the exit code and the
                    // captured stdout.
                    mainHandler.post { result.error("DOWNLOAD_ERROR", "Exit code: ${response.exitCode}\n${response.out}", null) }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Thrown exceptions become errors whose details hold the full stack trace text.
                mainHandler.post { result.error("DOWNLOAD_ERROR", e.message, e.stackTraceToString()) }
            }
        }.start()
    }

    private fun getStreamUrl(url: String, isAudioOnly: Boolean, result: MethodChannel.Result) {
        Thread {
            try {
                ensureInitialized()
                val request = YoutubeDLRequest(url).apply {
                    addOption("--no-download")
                    addOption("--skip-download")
                    // Prints the selected format's URLs as JSON without downloading anything.
                    addOption("--print", "%(urls)+j")
                    if (isAudioOnly) {
                        addOption("-f", "bestaudio/best")
                    } else {
                        addOption("-f", "best")
                    }
                }

                val response = YoutubeDL.getInstance().execute(request)
                val out = response.out
                // yt-dlp prints the value JSON-encoded, so it is decoded to the plain URL.
                val resultUrl = if (out.isBlank()) "" else JSONTokener(out).nextValue().toString()

                // An empty result is sent as a NO_URL error, not as an empty success.
                if (resultUrl.isBlank()) {
                    mainHandler.post { result.error("NO_URL", "Could not extract stream URL", null) }
                    return@Thread
                }

                mainHandler.post { result.success(resultUrl) }
            } catch (e: Exception) {
                e.printStackTrace()
                mainHandler.post { result.error("EXTRACTION_ERROR", e.message, e.stackTraceToString()) }
            }
        }.start()
    }

    private fun getVideoInfo(url: String, result: MethodChannel.Result) {
        Thread {
            try {
                ensureInitialized()
                val request = YoutubeDLRequest(url).apply {
                    addOption("--dump-json")
                    addOption("--no-download")
                    addOption("--skip-download")
                }

                val response = YoutubeDL.getInstance().execute(request)
                val out = response.out

                // The Dart side gets NO_INFO here; JSON parse failures below become
                // EXTRACTION_ERROR instead.
                if (out.isNullOrBlank()) {
                    mainHandler.post { result.error("NO_INFO", "No video info returned", null) }
                    return@Thread
                }

                // Parse JSON using org.json
                val json = JSONObject(out)

                // Each field has a default, so the map holds no nulls even when yt-dlp leaves a
                // key out.
                val data = mutableMapOf<String, Any>(
                    "id" to json.optString("id", ""),
                    "title" to json.optString("title", "Unknown"),
                    "author" to json.optString("uploader", "Unknown"),
                    "thumbnail" to json.optString("thumbnail", ""),
                    "duration" to json.optInt("duration", 0),
                    "isLive" to json.optBoolean("is_live", false)
                )

                // Builds one map per format entry; the list stays empty when the JSON has no
                // formats array.
                val formats = mutableListOf<Map<String, Any>>()
                val formatsArray = json.optJSONArray("formats")
                if (formatsArray != null) {
                    for (i in 0 until formatsArray.length()) {
                        val f = formatsArray.getJSONObject(i)
                        formats.add(mapOf(
                            "formatId" to f.optString("format_id", ""),
                            "quality" to f.optString("quality", ""),
                            "ext" to f.optString("ext", "mp4"),
                            "resolution" to f.optString("resolution", ""),
                            "filesize" to f.optLong("filesize", 0L),
                            "audioChannels" to f.optInt("audio_channels", 0),
                            "hasVideo" to (f.optString("vcodec", "none") != "none"),
                            "hasAudio" to (f.optString("acodec", "none") != "none"),
                            "url" to f.optString("url", "")
                        ))
                    }
                }
                // The formats key is always set, even as an empty list, so Dart can read it
                // without a null check.
                data["formats"] = formats

                mainHandler.post { result.success(data) }
            } catch (e: Exception) {
                e.printStackTrace()
                mainHandler.post { result.error("EXTRACTION_ERROR", e.message, e.stackTraceToString()) }
            }
        }.start()
    }
}
