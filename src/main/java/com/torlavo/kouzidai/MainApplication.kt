/*
 * Keeps the running Application in a static slot for code that has no Context, and builds the HTTP
 * data source factory that player streams go through, with a user agent made from the app name.
 */
package com.torlavo.kouzidai

import android.app.Application

import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.TransferListener
import com.google.android.exoplayer2.util.Util

class MainApplication : Application() {

    companion object {
        /**
         * Set in onCreate; any read before then throws, since a lateinit property has no value
         * yet.
         */
        lateinit var instance: MainApplication
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    /**
     * HTTP data sources for the player; the bandwidth meter, when given, hears every transfer.
     */
    fun buildDataSourceFactory(bandwidthMeter: TransferListener?): DataSource.Factory {
        return DefaultHttpDataSource.Factory()
                .setUserAgent(Util.getUserAgent(this, getString(R.string.app_name)))
                .setTransferListener(bandwidthMeter)
    }
}
