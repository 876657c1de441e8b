/*
 * Opens one item from a local (non-remote) album page. Videos are handed over through a playback
 * session id, and photos through a copied parcelable list. On the home screen the viewer is
 * started as a ContentActivity with a startType code. Otherwise it is pushed onto the parent
 * fragment's stack.
 */
package player2

import android.content.Intent
import android.os.Bundle
import app.media2.PlaybackSessionRegistry
import com.drameria.acase.bean.MediaItem
import com.renvofen.shhcdvcam.ui.activity.ContentActivity
import com.renvofen.shhcdvcam.viewmodel.LocalAlbumPageViewModel
import me.yokeyword.fragmentation.SupportFragment

class LocalAlbumPageFragment : AlbumPageFragment<LocalAlbumPageViewModel>() {

    companion object {
        /**
         * pageId is the page key chosen by LocalAlbumFragment, which is also the key used in its
         * PageEvents.
         */
        fun newInstance(pageId: Int, isHome: Boolean): LocalAlbumPageFragment {
            return LocalAlbumPageFragment().apply {
                arguments = Bundle().apply {
                    putInt("pageId", pageId)
                    putBoolean("isHome", isHome)
                }
            }
        }
    }

    override fun isRemote(): Boolean {
        return false
    }

    /**
     * The home flag is stored before super.initData, so the base class setup already sees it.
     */
    override fun initData(savedInstanceState: Bundle?) {
        setHomePage(arguments?.getBoolean("isHome") ?: false)
        super.initData(savedInstanceState)
    }

    /**
     * Both branches copy adapter.data into a new list, so the viewer gets the page's items as they
     * are at the moment of the click. index points into that copy.
     */
    override fun onItemClick(index: Int, media: MediaItem) {
        if (media.isMediaItemVideo()) {
            val mediaList = arrayListOf<MediaItem>().apply { addAll(adapter.data) }
            // Only the returned id goes into the intent or arguments; the video list itself stays
            // in the registry.
            val playbackSessionId = PlaybackSessionRegistry.register(mediaList)
            if (isHomePage()) {
                println("sjkdgfbasuyfibasf   1")
                val intent = Intent(requireContext(), ContentActivity::class.java)
                intent.putExtra("startType", 4)
                intent.putExtra("playbackSessionId", playbackSessionId)
                intent.putExtra("selectedIndex", index)
                intent.putExtra("pageId", pageId)
                intent.putExtra("isRemote", isRemote())
                intent.putExtra("isHome", isHomePage())
                startActivity(intent)
            } else {
                println("sjkdgfbasuyfibasf   2")
                (parentFragment as SupportFragment).start(
                    LocalVideoPlayerFragment.newInstanceFromSession(
                        sessionId = playbackSessionId,
                        selectedIndex = index,
                        pageId = pageId,
                        isRemote = isRemote(),
                        isHome = isHomePage()
                    )
                )
            }
        } else {
            val mediaList = arrayListOf<MediaItem>().apply { addAll(adapter.data) }
            if (isHomePage()) {
                val intent = Intent(requireContext(), ContentActivity::class.java)
                // Photos use startType 6 and pass the whole list in the intent, unlike videos
                // (startType 4), which pass only the session id.
                intent.putExtra("startType", 6)
                intent.putParcelableArrayListExtra("mediaList", mediaList)
                intent.putExtra("selectedIndex", index)
                intent.putExtra("pageId", pageId)
                intent.putExtra("isRemote", isRemote())
                intent.putExtra("isHome", isHomePage())
                startActivity(intent)
            } else {
                (parentFragment as SupportFragment).start(
                    ImagePreviewFragment.newInstance(
                        mediaList = mediaList,
                        selectedIndex = index,
                        pageId = pageId,
                        isRemote = isRemote(),
                        isHome = isHomePage(),
                    )
                )
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
