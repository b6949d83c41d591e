/*
 * startWorker queues a job, and run chooses the request by its action string. For room creation
 * and call back, the step that follows runs on the main thread and touches TwillioService: it
 * updates the service's shared videoRoomData or starts the service with a new action. Every
 * request failure is caught and logged. Only room creation reports its failure, as a
 * NotificationReceiver broadcast.
 */
package galbeza.framework.worker

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

import galbeza.framework.receivers.NotificationReceiver
import galbeza.framework.twillio.TwillioService
import galbeza.framework.twillio.VideoRoomData
import galbeza.framework.utility.JsonUtil
import galbeza.framework.utility.Preferences

/**
 * Runs one request of the module to the app's server, off the main thread and one after another,
 * and hands its result back on the main thread. The server's address is the setting SERVER_URL
 * that the host app saves with Preferences.
 */
class TwillioWorker private constructor(
    private val context: Context,
    private val action: String,
    private val data: String?,
) : Runnable {

    companion object {
        const val TAG = "TwillioWorker"
        const val SERVER_URL = "server_url"
        /**
         * One thread serves the whole process, so a slow request holds back every later one. This
         * class never shuts it down.
         */
        private val executor = Executors.newSingleThreadExecutor()

        @JvmStatic
        @JvmOverloads
        fun startWorker(context: Context, action: String, data: String? = null) {
            // Only the application context is kept, so a queued job does not hold an activity
            // alive.
            executor.execute(TwillioWorker(context.applicationContext, action, data))
        }
    }

    /**
     * Every change to TwillioService and every broadcast goes through this handler, so they run on
     * the main thread in the order they were posted.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun run() {
        try {
            when (action) {
                TwillioService.CREATE_ROOM -> {
                    // Gson fills roomId and token from the answer. Fields missing from the answer
                    // keep their defaults.
                    val room = JsonUtil.fromJson(
                        post("create_room", mapOf("appointmentId" to data)), VideoRoomData::class.java
                    )
                    mainHandler.post {
                        // If TwillioService.videoRoomData is null when this runs, the new room is
                        // dropped and no connect starts. Otherwise the existing data keeps its
                        // other fields and gains the room and token.
                        TwillioService.videoRoomData?.let {
                            it.roomId = room.roomId
                            it.token = room.token
                            TwillioService.startService(context, TwillioService.ACTION_CONNECT_ROOM)
                        }
                    }
                }
                "OnRoomConnected" -> post("room_connected", mapOf("roomId" to data))
                // data is already VideoRoomData JSON, so post sends it unchanged.
                TwillioService.ACTION_CALL_END_CLICKED -> post("call_end", data)
                TwillioService.ACTION_UPLOAD_LOGS -> post(
                    "upload_logs", mapOf(
                        "referenceId" to Preferences.getData("referenceId"),
                        "logs" to Preferences.getData(TwillioService.ACTION_UPLOAD_LOGS)
                    )
                )
                TwillioService.ACTION_START_CALL_BACK -> {
                    // A call back is a new call for the same appointment, in a room of its own.
                    val videoRoomData = JsonUtil.fromJson(data, VideoRoomData::class.java)
                    // Fields such as appointmentId and userName carry over from the data of the
                    // ended call.
                    videoRoomData.roomId = null
                    videoRoomData.token = null
                    videoRoomData.makeCall = true
                    mainHandler.post {
                        TwillioService.startService(
                            context, TwillioService.ACTION_START_CALL, videoRoomData, true
                        )
                    }
                }
            }
        } catch (e: Exception) {
            // A failure in the request, in reading the answer or in parsing it ends up here. A
            // missing server address also ends up here.
            Log.e(TAG, "$action failed", e)
            if (action == TwillioService.CREATE_ROOM) {
                mainHandler.post {
                    // e.message can be null. The receiver passes it on as it is.
                    context.sendBroadcast(
                        Intent(NotificationReceiver.ACTION_CREATE_VIDEO_ROOM_ERROR)
                            .putExtra(NotificationReceiver.EXTRA_MESSAGE, e.message)
                    )
                }
            }
        }
        // The screen closes on the call end whether or not the server heard of it.
        if (action == TwillioService.ACTION_CALL_END_CLICKED) {
            // Parses the same JSON that was posted, so the screen gets the call's data even when
            // the request failed.
            val videoRoomData = JsonUtil.fromJson(data, VideoRoomData::class.java)
            mainHandler.post {
                context.sendBroadcast(
                    Intent(NotificationReceiver.ACTION_CALL_END)
                        .putExtra(NotificationReceiver.EXTRA_VIDEO_ROOM_DATA, videoRoomData)
                )
            }
        }
    }

    /** Posts body (JSON text as it is, anything else as JSON) and returns the answer's text. */
    private fun post(path: String, body: Any?): String {
        // With no saved address the text becomes "null/create_room", which has no protocol. The
        // URL constructor then throws, and run catches it.
        val connection =
            URL(Preferences.getData(SERVER_URL) + "/" + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use {
                // Kotlin's toByteArray encodes the text as UTF-8. A map such as "roomId" to
                // "room-1" becomes {"roomId":"room-1"}.
                it.write((body as? String ?: JsonUtil.toJson(body)).toByteArray())
            }
            // Any 2xx code counts as success. For a 404, errorStream is read. It may be null, in
            // which case text is empty and the exception message is "HTTP 404".
            val ok = connection.responseCode in 200..299
            val stream = if (ok) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() } ?: ""
            if (!ok) throw IOException(text.ifEmpty { "HTTP " + connection.responseCode })
            return text
        } finally {
            // Runs on both the success path and the exception path, and only after the answer has
            // been read.
            connection.disconnect()
        }
    }
}
