/*
 * Sends phone login and OTP verification as JSON POST requests to the appuser endpoints, and
 * reports each outcome through a callback of a success flag, the parsed body and a message. Both
 * methods build a payload, enqueue it on one shared OkHttpClient and return at once, so the
 * callback runs later on an OkHttp worker thread. A network failure or a non-2xx status yields
 * false with no body, while a 2xx body is parsed and judged by its status or success fields.
 */
package com.example.dwddriver.network

import com.example.dwddriver.config.AppConfig
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

class AuthApi {
    /**
     * Joined by plain concatenation, so AppConfig.baseUrl needs a trailing slash: a base of "X/"
     * gives "X/api/appuser/login".
     */
    private val BASE_URL_AUTH =AppConfig.baseUrl + "api/appuser/"
    companion object {
        /**
         * Held in the companion, so every AuthApi instance shares one client and its connection
         * pool.
         */
        private val client = OkHttpClient()
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaTypeOrNull()
    }

    /**
     * Posts the phone number and device details to the login endpoint.
     */
    fun login(phone: String, deviceId: String, deviceName: String, osVersion: String, appVersion: String, callback: (Boolean, JSONObject?, String) -> Unit) {
        // Keys here are PascalCase, while verifyOtp sends camelCase keys apart from PhoneNumber.
        val payload = JSONObject().apply {
            put("PhoneNumber", phone)
            put("DeviceId", deviceId)
            put("DeviceName", deviceName)
            put("OsVersion", osVersion)
            put("AppVersion", appVersion)
        }

        val requestBody = payload.toString().toRequestBody(JSON_MEDIA_TYPE)

        val request = Request.Builder()
            .url("${BASE_URL_AUTH}login")
            .post(requestBody)
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback(false, null, "Network Connectivity Failure: ${e.localizedMessage}")
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read before the status check; string() consumes and closes it, and a
                // missing body becomes an empty string.
                val bodyText = response.body?.string() ?: ""
                if (!response.isSuccessful) {
                    callback(false, null, "Server Handshake Fault (HTTP ${response.code})")
                    return
                }

                try {
                    // An empty or non-object body throws here and lands in the catch, so a 200
                    // with no body reports a parsing fault.
                    val json = JSONObject(bodyText)
                    val status = json.optString("status", json.optString("Status", ""))
                    // Any one signal counts: {"Status":"SUCCESS"} gives true, and so does
                    // {"success":true}, while {"status":"ok"} alone gives false.
                    val isSuccess = status.equals("success", ignoreCase = true) ||
                            json.optBoolean("success", false) ||
                            json.optBoolean("Success", false)
                    // Lowercase keys win over capitalised ones, and the default text is used only
                    // when both are absent.
                    val message = json.optString("message", json.optString("Message", "Handshake Authorized"))
                    // The parsed body is passed even when isSuccess is false, so the caller can
                    // still read the server's own fields.
                    callback(isSuccess, json, message)
                } catch (e: Exception) {
                    callback(false, null, "Handshake Payload Parsing Exception: ${e.localizedMessage}")
                }
            }
        })
    }

    /**
     * Posts the verification token and device details to /verify-otp.
     */
    fun verifyOtp(phone: String, deviceId: String, firebaseToken: String, osVersion: String, deviceName: String, appVersion: String, callback: (Boolean, JSONObject?, String) -> Unit) {
        val payload = JSONObject().apply {
            put("PhoneNumber", phone)
            put("authToken", firebaseToken)
            put("deviceId", deviceId)
            put("deviceName", deviceName)
            put("osVersion", osVersion)
            put("appVersion", appVersion)
            put("latitude", 0.0) // No location is sent; zeros are placeholders
            put("longitude", 0.0)
        }

        val requestBody = payload.toString().toRequestBody(JSON_MEDIA_TYPE)

        val request = Request.Builder()
            .url("${BASE_URL_AUTH}verify-otp")
            .post(requestBody)
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback(false, null, "Verification Network Timeout: ${e.localizedMessage}")
            }

            override fun onResponse(call: Call, response: Response) {
                val bodyText = response.body?.string() ?: ""
                if (!response.isSuccessful) {
                    callback(false, null, "Verification Gateway Error (HTTP ${response.code})")
                    return
                }

                try {
                    // Same parsing rules as login; only the error and default texts differ, so
                    // callers can tell which step failed.
                    val json = JSONObject(bodyText)
                    val status = json.optString("status", json.optString("Status", ""))
                    val isSuccess = status.equals("success", ignoreCase = true) ||
                            json.optBoolean("success", false) ||
                            json.optBoolean("Success", false)
                    val message = json.optString("message", json.optString("Message", "OTP Token Approved"))
                    callback(isSuccess, json, message)
                } catch (e: Exception) {
                    callback(false, null, "OTP Serialization/Extraction Fault: ${e.localizedMessage}")
                }
            }
        })
    }
}
