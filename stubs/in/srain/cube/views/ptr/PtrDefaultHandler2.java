/*
 * Stand-in for ultra-ptr's PtrDefaultHandler2 (the pull-up "load more" handler of a fork of
 * in.srain.cube:ultra-ptr; the 1.0.11 release that the registry serves has none). A handler for
 * both ends of a list: refresh when the content is at its top (PtrDefaultHandler), load more when
 * it is at its bottom. The 1.0.11 PtrFrameLayout asks only the refresh side, so this handler asks
 * the load-more side itself: once the list has been pulled at least once, reaching the bottom of a
 * RecyclerView content starts onLoadMoreBegin when checkCanDoLoadMore allows it.
 */
package in.srain.cube.views.ptr;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class PtrDefaultHandler2 extends PtrDefaultHandler {
    private RecyclerView mWatched;

    /** True when the content can't scroll further down. */
    public static boolean checkContentCanBePulledUp(PtrFrameLayout frame, View content, View footer) {
        return !content.canScrollVertically(1);
    }

    public boolean checkCanDoLoadMore(PtrFrameLayout frame, View content, View footer) {
        return checkContentCanBePulledUp(frame, content, footer);
    }

    public abstract void onLoadMoreBegin(PtrFrameLayout frame);

    @Override
    public boolean checkCanDoRefresh(final PtrFrameLayout frame, View content, View header) {
        if (mWatched == null && content instanceof RecyclerView) {
            mWatched = (RecyclerView) content;
            mWatched.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE && recyclerView.canScrollVertically(-1)
                            && checkCanDoLoadMore(frame, recyclerView, null)) {
                        onLoadMoreBegin(frame);
                    }
                }
            });
        }
        return super.checkCanDoRefresh(frame, content, header);
    }
}
