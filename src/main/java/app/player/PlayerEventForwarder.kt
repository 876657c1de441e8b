/*
 * Turns ijk player callbacks into calls to one lambda taking the player, a code and a value. The
 * codes are 1 prepared, 2 completion, 3 error, 4 first video frame rendered, 5 and 6 buffering
 * start and end, and 7 buffer progress.
 */
package app.player

import tv.danmaku.ijk.media.player.IMediaPlayer

class PlayerEventForwarder(
    private val onEvent: (IMediaPlayer?, Int, Int) -> Unit
) : IMediaPlayer.OnInfoListener, IMediaPlayer.OnCompletionListener,
    IMediaPlayer.OnPreparedListener, IMediaPlayer.OnErrorListener,
    IMediaPlayer.OnBufferingUpdateListener {

    override fun onPrepared(player: IMediaPlayer?) {
        onEvent(player, 1, 0)
        println("======IjkComponentListener  onPrepared  w=${player?.videoWidth} h=${player?.videoHeight}")
    }

    override fun onBufferingUpdate(player: IMediaPlayer?, percent: Int) {
        println("===============onBufferingUpdate:$percent")
        // Only buffering updates carry a value, the percent; every other code passes 0.
        onEvent(player, 7, percent)
    }

    override fun onCompletion(player: IMediaPlayer?) {
        onEvent(player, 2, 0)
    }

    override fun onError(mp: IMediaPlayer?, what: Int, extra: Int): Boolean {
        onEvent(mp, 3, 0)
        return true;
    }

    override fun onInfo(mp: IMediaPlayer?, what: Int, extra: Int): Boolean {
        // -1 marks info codes with no mapping; those are not forwarded, yet true is still
        // returned.
        var e = -1

        when (what) {
            IMediaPlayer.MEDIA_INFO_BUFFERING_START ->{ //701
                e = 5
            }
            IMediaPlayer.MEDIA_INFO_BUFFERING_END -> { //702
                e = 6
            }
            IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START ->{   //3
                 e = 4
            }
        }

        if (e != -1){
            onEvent(mp, e, 0)
        }
        return true
    }
}
