/*
 * Requests run on OkHttp's own threads. The body is read there in full, and only the result is
 * posted through one main-looper Handler, so callers never touch the Response.
 */
package com.torlavo.kouzidai.net

import android.os.Handler
import android.os.Looper

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import java.io.IOException

/**
 * GETs on one shared client. Both callbacks arrive on the main thread; an answer that isn't 2xx
 * is a failure.
 */
object OkHttpManager {
    private val client = OkHttpClient()
    private val handler = Handler(Looper.getMainLooper())

    fun getAsync(url: String, callBack: DataCallBack) {
        val request = Request.Builder().url(url).build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                handler.post { callBack.requestFailure(request, e) }
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    // The body is read before the status check so every branch consumes it; an
                    // error while reading lands in the catch below.
                    val body = response.body()?.string()
                    if (response.isSuccessful) {
                        handler.post { callBack.requestSuccess(body) }
                    } else {
                        // A non-2xx answer becomes an IOException, e.g. a 404 gives "HTTP 404 for
                        // " plus the URL, and the body is dropped.
                        val e = IOException("HTTP " + response.code() + " for " + url)
                        handler.post { callBack.requestFailure(request, e) }
                    }
                } catch (e: IOException) {
                    handler.post { callBack.requestFailure(request, e) }
                } finally {
                    // Closing in finally releases the connection on every branch, a failed read
                    // included.
                    response.close()
                }
            }
        })
    }

    interface DataCallBack {
        fun requestSuccess(result: String?)

        fun requestFailure(request: Request?, e: IOException?)
    }
}
