/*
 * Wraps one app-wide ExoPlayer that streams a media URL progressively. getInstance creates that
 * instance lazily. The init block builds one bandwidth meter, which feeds both the adaptive track
 * selector and dataSourceFactory. playVedio builds a progressive source from dataSourceFactory and
 * extractorsFactory, prepares the player with it and starts playback. stopPlay and isPlaying act
 * on that same player.
 */
package com.torlavo.kouzidai.support

import android.net.Uri

import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.torlavo.kouzidai.MainApplication

class ExoPlayerManager private constructor(val application: MainApplication) {

    public companion object{
        /**
         * Holds the only instance; it stays null until the first getInstance call and is never
         * reset afterwards.
         */
        private var exoInstance : ExoPlayerManager? = null

        //双重检测（第一重避免没必要的多次获取锁）
        fun getInstance(application: MainApplication) : ExoPlayerManager{
            if (exoInstance == null){
                //加锁防止两个线程同时运行到此,导致两次及两次以上创建
                synchronized(ExoPlayerManager::class){
                    //检测是否被创建过了
                    if (exoInstance == null){
                        // Only the first caller's application is kept; later calls get this
                        // instance whatever application they pass.
                        exoInstance = ExoPlayerManager(application)
                    }
                }
            }
            // The !! cannot fail, because exoInstance is only ever assigned and has been set by
            // this point.
            return exoInstance!!
        }
    }

    /**
     * One meter is shared by the track selector and the data source factory, so both see the same
     * bandwidth estimate.
     */
    private val bandwidthMeter: DefaultBandwidthMeter

    private var mediaDataSourceFactory: DataSource.Factory

    /**
     * playVedio reads this factory for every new source.
     */
    var dataSourceFactory: DefaultDataSourceFactory

    private var player: SimpleExoPlayer

    private var extractorsFactory: DefaultExtractorsFactory

    /**
     * bandwidthMeter is assigned first because buildDataSourceFactory and the player, which hands
     * it to the adaptive track selection, both read it.
     */
    init {
        bandwidthMeter = DefaultBandwidthMeter()
        mediaDataSourceFactory = buildDataSourceFactory(true)
        val trackSelectionFactory = AdaptiveTrackSelection.Factory()
        // The adaptive factory lets the selector switch tracks as the bandwidth estimate changes.
        val trackSelector = DefaultTrackSelector(trackSelectionFactory)
        player = SimpleExoPlayer.Builder(application).setTrackSelector(trackSelector)
                .setBandwidthMeter(bandwidthMeter).build()
        extractorsFactory = DefaultExtractorsFactory()
        // The user agent joins the given name with the app and ExoPlayer versions, and passing
        // bandwidthMeter lets each download update its estimate.
        dataSourceFactory = DefaultDataSourceFactory(
                application,
                Util.getUserAgent(application, "你是真的皮"),
                bandwidthMeter)
    }

    /**
     * 播放网络视频仔细看名称 playVedio
     */
    fun playVedio(url: String) {
        // This is the MediaSource representing the media to be played.
        val videoSource = ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory)
                .createMediaSource(MediaItem.fromUri(Uri.parse(url)))
        // Prepare the player with the source.
        player.prepare(videoSource)
        // Without this the prepared player would buffer but stay paused.
        player.playWhenReady = true
    }

    fun stopPlay() {
        // A stopped player can play again, because a later playVedio call prepares it with a new
        // source.
        player.stop()
    }

    fun isPlaying(): Boolean {
        // STATE_READY means enough is buffered to play, so this is also true while paused; idle,
        // buffering and ended all give false.
        return player.playbackState == Player.STATE_READY
    }

    private fun buildDataSourceFactory(useBandwidthMeter: Boolean): DataSource.Factory {
        // Hands the shared meter, or null when useBandwidthMeter is false, to MainApplication's
        // own factory builder.
        return application.buildDataSourceFactory(if (useBandwidthMeter) bandwidthMeter else null)
    }
}
