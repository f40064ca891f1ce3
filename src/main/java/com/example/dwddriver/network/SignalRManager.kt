/*
 * Keeps one SignalR hub connection per process, joins the driver's service pool and user group
 * once connected, and forwards hub events to a single listener as a name or id plus a JSONObject.
 * connect builds the connection and registers handlers before startConnection starts it. Failures
 * and closures schedule retry, which tears the connection down and calls connect again after five
 * seconds. The state is shared across threads, and connect, disconnect and the retry's check are
 * serialised on this object's monitor.
 */
package com.example.dwddriver.network

import android.content.Context
import android.util.Log
import com.example.dwddriver.config.AppConfig
import com.microsoft.signalr.HubConnection
import com.microsoft.signalr.HubConnectionBuilder
import com.microsoft.signalr.HubConnectionState
import org.json.JSONObject

object SignalRManager {

    private var hubConnection: HubConnection? = null
    /**
     * True from start() until it completes or fails; it blocks a second start in both connect and
     * startConnection.
     */
    private var isConnecting = false
    /**
     * Guards against adding handlers twice to one connection, and is cleared whenever the
     * connection is dropped so the next one gets its own handlers.
     */
    private var isEventsRegistered = false
    private var currentServiceMode: Int = 1
    /**
     * Non-null means a session is wanted: retry and onClosed reconnect only while it is set, and
     * disconnect clears it.
     */
    private var currentUserId: String? = null

    private var currentListener: ((String, JSONObject) -> Unit)? = null

    @Synchronized
    fun connect(context: Context, userId: String, serviceMode: Int) {

        val appContext = context.applicationContext
        // Stored before the early returns, so a call while connected or connecting still changes
        // the ids used at the next join but sends nothing now.
        currentUserId = userId
        currentServiceMode = serviceMode

        if (hubConnection?.connectionState == HubConnectionState.CONNECTED) {
            Log.d("SignalR", "Already connected")
            return
        }

        if (isConnecting) {
            Log.d("SignalR", "Already connecting")
            return
        }

        val hubUrl = AppConfig.baseUrl + "bookingHub"

        hubConnection = HubConnectionBuilder
            .create(hubUrl)
            .build()

        // Handlers are added before start, so they are in place once messages begin to arrive.
        registerEvents(appContext)
        // startConnection sets isConnecting itself
        startConnection(appContext)
    }

    private fun startConnection(context: Context) {

        if (isConnecting) {
            Log.d("SignalR", "Already connecting...")
            return
        }

        if (hubConnection == null) {
            Log.e("SignalR", "HubConnection is null")
            return
        }

        isConnecting = true
        // Captured so the error handler can tell whether this connection has since been replaced.
        val connection = hubConnection

        hubConnection!!.start()
            .doOnComplete {
                Log.d("SignalR", "✅ Connected to Hub")

                // Join the service pool and the user's own group
                try {
                    // Sent after each successful start, so a reconnect rejoins the pool and the
                    // group with the latest stored values.
                    hubConnection?.send("JoinAvailablePool", currentServiceMode)
                    Log.d("SignalR", "Joined pool = $currentServiceMode")

                    if (!currentUserId.isNullOrBlank()) {
                        hubConnection?.send("JoinUserGroup", currentUserId)
                        Log.d("SignalR", "Joined user group = $currentUserId")
                    } else {
                        Log.e("SignalR", "currentUserId is NULL. Personal notifications won't work.")
                    }

                } catch (ex: Exception) {
                    Log.e("SignalR", "Group join failed: ${ex.message}")
                }

                // Cleared only after the join sends have been attempted.
                isConnecting = false
            }
            .doOnError {
                Log.e("SignalR", "❌ Connection Failed: ${it.message}")
                // A connection already replaced (disconnect, then connect) leaves the new one be.
                if (hubConnection !== connection) return@doOnError
                isConnecting = false

                retry(context)
            }
            .subscribe()
    }

    private fun retry(context: Context) {
        val failedConnection = hubConnection
        // Runs on a new thread so the five-second wait does not block the caller or the hub's
        // callback thread.
        Thread {
            try {
                Thread.sleep(5000)
                // Held from the check to the reconnect, so connect, disconnect and another retry
                // cannot change the connection in between.
                synchronized(this) {
                    // A connection made since (a disconnect then connect) is live: leave it alone.
                    if (hubConnection !== failedConnection) return@Thread
                    Log.d("SignalR", "\ud83d\udd04 Retrying connection allocation matrix...")

                    // Stopping and clearing the old connection and resetting isEventsRegistered
                    // lets connect build a fresh one with new handlers; connect re-enters this
                    // object's monitor, which the lock above already holds.
                    hubConnection?.stop()
                    hubConnection = null
                    isEventsRegistered = false

                    // After disconnect, currentUserId is null and no reconnect happens.
                    currentUserId?.let {
                        connect(context, it, currentServiceMode)
                    }
                }

            } catch (e: Exception) {
                Log.e("SignalR", "Retry error: ${e.message}")
            }
        }.start()
    }

    private fun registerEvents(context: Context) {

        if (isEventsRegistered) return
        isEventsRegistered = true

        // ================================
        // HUB EVENTS
        // ================================

        hubConnection?.on("NewBookingAssigned", { data ->
            val json = if (data is String) JSONObject(data) else JSONObject(data as Map<*, *>)
            // The first argument is the event name; the payload above is parsed from a String or
            // copied from the map that an object payload arrives as.
            currentListener?.invoke("NewBookingAssigned", json)
        }, Any::class.java)

        hubConnection?.on("IncomingOffer", { data ->
            val json = if (data is String) JSONObject(data) else JSONObject(data as Map<*, *>)
            currentListener?.invoke("IncomingOffer", json)
        }, Any::class.java)

        hubConnection?.on("TripCancelledByCustomer", { data ->
            val json = if (data is String) JSONObject(data) else JSONObject(data as Map<*, *>)
            currentListener?.invoke("TripCancelledByCustomer", json)
        }, Any::class.java)

        // ================================
        // BOOKING STATUS UPDATES
        // ================================

        hubConnection?.on("BookingUpdated", { bookingId: Int, status: String ->

            val json = JSONObject().apply {
                put("bookingId", bookingId)
                put("status", status)
            }

            // Unlike the other events, the listener's first argument here is the booking id as
            // text: bookingId 42 with status "Accepted" gives ("42",
            // {"bookingId":42,"status":"Accepted"}).
            currentListener?.invoke(bookingId.toString(), json)

        }, Int::class.java, String::class.java)

        // ================================
        // CONNECTION LOST
        // ================================

        val connection = hubConnection
        // After disconnect, hubConnection no longer matches this connection, so no retry follows.
        hubConnection?.onClosed {
            // A connection already replaced (disconnect, then connect) leaves the new one be.
            if (hubConnection !== connection) return@onClosed
            isConnecting = false
            if (currentUserId != null) {
                retry(context)
            }
        }
    }

    // ================================
    // LIFECYCLE CONTROL
    // ================================

    fun setListener(listener: (String, JSONObject) -> Unit) {
        // Only one listener is held; setting another replaces it, and events that arrive while
        // none is set are dropped.
        currentListener = listener
    }

    fun removeListener() {
        currentListener = null
    }

    @Synchronized
    fun disconnect() {
        try {
            // Sent before stop, while the connection can still carry it.
            hubConnection?.send("LeaveAvailablePool", currentServiceMode)
            hubConnection?.stop()

            hubConnection = null
            isConnecting = false
            isEventsRegistered = false
            // Clearing the user id also keeps onClosed and any pending retry from reconnecting.
            currentUserId = null

            Log.d("SignalR", "🛑 Disconnected and pool streams released cleanly")
        } catch (e: Exception) {
            Log.e("SignalR", "Disconnect error: ${e.message}")
        }
    }

    fun isConnected(): Boolean {
        // Only CONNECTED counts; a connection that is still starting reports false.
        return hubConnection?.connectionState == HubConnectionState.CONNECTED
    }
}
