/*
 * Reads page data, one line per page, from an http address or a local file on a worker thread
 * started by start2, and hands the parsed sessions to a LoadCallback on that thread. Each line
 * holds space-separated tokens: a page number, then, unless the page is 0, a box count. Five
 * tokens per box follow, a name and four integers passed to LabelBox in order. loadFromNetwork and
 * loadFromFile parse alike.
 */
package com.pribelio.alglib;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import lc.FirmwareSession;
import lc.LabelBox;

/**
 * 描述：
 * 输出对应页
 * 状态码
 */
public class RawDataLoader {
    public String source = "";
    /**
     * The thread of the latest start2 call, which start2 checks to refuse a second concurrent
     * load.
     */
    public Thread worker;
    public LoadCallback callback;

    /**
     * An errorCode of 0 means success. 2 means a response other than 200 or 206, a missing file or
     * any exception; in that case the list holds the lines parsed before the failure.
     */
    public interface LoadCallback{
        void onLoaded(int errorCode, List<FirmwareSession> result);
    }

    public void loadFromNetwork() {
        List<FirmwareSession> list = new ArrayList<>();
        HttpURLConnection conn = null;
        InputStream is = null;
        try {
            URL url = new URL( source);
            conn = (HttpURLConnection)url.openConnection();
            conn.setRequestMethod("GET");
            // A connect timeout of 6000 ms throws, and the catch reports it as code 2.
            conn.setConnectTimeout(6000);
            conn.connect();
            int respCode = conn.getResponseCode();
            // 200 (the whole file, as a plain GET gets it) and 206 count as success.
            if(respCode == 200 || respCode == 206){
                // 打开输入流
                /*切割*/
                is = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                String line = "";
                while((line=reader.readLine()) != null){
                    Log.i("sanmu", "line: " + line);
                    String strs[] = line.split(" ");
                    int page = Integer.parseInt(strs[0]);
                    int boxCount = 0;
                    // A page of 0 reads no box count, so such a line may be just "0".
                    if(page != 0){
                        boxCount = Integer.parseInt(strs[1]);
                    }
                    FirmwareSession session = new FirmwareSession(page, boxCount);
                    for (int i = 0; i < boxCount; i++) {
                        // Example: "3 2 a 10 20 30 40 b 50 60 70 80" gives page 3 with two boxes,
                        // and the second box starts at token 2 + 1*5 = 7.
                        int bias = 2 + i * 5;
                        LabelBox box = new LabelBox(strs[bias],Integer.parseInt(strs[bias +1]),
                                Integer.parseInt(strs[bias + 2]), Integer.parseInt(strs[bias + 3]),
                                Integer.parseInt(strs[bias + 4]));
                        session.boxes.add(box);
                    }
                    list.add(session);
                }
                // The stream is closed and the connection dropped before the callback, so a slow
                // callback holds no network resources.
                is.close();
                conn.disconnect();// 断开连接
                if(callback != null){
                    callback.onLoaded(0, list);
                }
                return;
            }
            // Any other response code, 404 for example, reports 2 with the still-empty list.
            if(callback != null){
                callback.onLoaded(2, list);
            }
        } catch (Exception e){
            if(callback != null){
                callback.onLoaded(2, list);
            }
        } finally {
            try { if (is != null) is.close(); } catch (Exception ignored) {}
            if (conn != null) conn.disconnect();
        }

    }

    /*******
     *
     *
     * 解析本地文件 通过回调返回 list
     * ********/
    public void loadFromFile() {
        List<FirmwareSession> list = new ArrayList<>();
        FileInputStream fis = null;
        try {
            File file = new File(source);
            // A missing path reports 2 with an empty list rather than throwing.
            if(file.exists()) {
                fis = new FileInputStream(file);
                BufferedReader reader = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
                String line = "";
                while((line = reader.readLine()) != null){
                    String strs[] = line.split(" ");
                    int page = Integer.parseInt(strs[0]);
                    int boxCount = 0;
                    if(page != 0){
                        boxCount = Integer.parseInt(strs[1]);
                    }
                    FirmwareSession session = new FirmwareSession(page, boxCount);
                    for (int i = 0; i < boxCount; i++) {
                        int base = 2 + i * 5;
                        LabelBox box = new LabelBox(strs[base],Integer.parseInt(strs[base +1]),
                                Integer.parseInt(strs[base + 2]), Integer.parseInt(strs[base + 3]),
                                Integer.parseInt(strs[base + 4]));
                        session.boxes.add(box);
                    }
                    list.add(session);
                }
                fis.close();
                if(callback != null){
                    callback.onLoaded(0, list);
                }
                return;
            }
            if(callback != null){
                callback.onLoaded(2, list);
            }
        } catch (Exception e){
            // Parse errors such as a non-numeric token or a line with fewer tokens than its box
            // count needs end up here and are logged.
            Log.i("sanmu", "getRawdata: " + e.toString());
            if(callback != null){
                callback.onLoaded(2, list);
            }
        } finally {
            try { if (fis != null) fis.close(); } catch (Exception ignored) {}
        }


    }

    /**
     * source and callback are overwritten before the alive check. A call made during a running
     * load starts nothing new, but that load then reports to the new callback.
     */
    public void start2(String src, LoadCallback callback){
        source = src;
        this.callback = callback;
        if(worker != null && worker.isAlive())
            return;
        worker = new Thread(new Runnable() {

            @Override
            public void run() {
                Log.i("sanmu", "getRawdataDev: " + src);
                /*解析是网络地址还是本地*/
                if (src.startsWith("http")){
                    loadFromNetwork(); /*访问网络数据*/
                    return;
                }
                loadFromFile(); /*读取文件*/
            }
        });
        worker.start();
    }
}
