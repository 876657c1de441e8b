/*
 * Loads all pages from a path or http address once, at construction, through a RawDataLoader on
 * its worker thread. It then keeps them in pages, with their number in count. Until a load
 * succeeds and reports through CountListener, pages stays empty and getCount returns 0.
 */
package com.pribelio.alglib;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import lc.FirmwareSession;
import lc.SessionStore;

public class PageLoader {
    public CountListener callback;
    public int count;
    public String source;
    public List<FirmwareSession> pages = new ArrayList<>();

    /*********************
     *
     * 构造函数
     * @param src path or http
     * @param callback count listener
     *
     * ******************/
    public PageLoader( String src, CountListener callback){
        source = src;
        this.callback = callback;
        fetch();
    }
    public int getCount(){
        return count;
    }
    public interface CountListener{
        void onCount(int count);
    }
    public void fetch() {

        RawDataLoader loader = new RawDataLoader();
        loader.start2( source, new RawDataLoader.LoadCallback() {
            @Override
            public void onLoaded(int errorCode,  List<FirmwareSession> result) {
                Log.i("sanmu", "message: " + errorCode);
                if (errorCode != 0) {
                    return;
                }
                // Pages are stored only when a listener is present. This runs on the loader
                // thread, and a failed load stores nothing.
                if ( callback != null){
                    // Both SessionStore calls get the same list that pages then copies, so
                    // whatever they change in its sessions shows up in pages.
                    SessionStore.getInstance().process(result);
                    SessionStore.getInstance().merge(result);
                    pages.clear();
                    pages.addAll(result);
                    // count is set before onCount, so the listener reads the same value from
                    // getCount.
                    count = result.size();
                    if (callback != null){
                        callback.onCount(count);
                    }
                }
            }
        });
    }
}
