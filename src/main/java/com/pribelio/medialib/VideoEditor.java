/*
 * Drives an overlay edit of one video on Android. The source is analysed for duration, size and
 * frame rate, an AlgImageView loads the overlay, and a TimelineProcessor renders frames to mp4Path
 * while onProgress moves the overlay to each frame. If the processor reports audio it cannot
 * decode, a threaded FFmpeg chain extracts it, converts it to MP3 and back to AAC, and mixes that
 * AAC with mp4Path; otherwise mp4Path is copied to the output. The path and video fields and the
 * listener are shared by every step, so the listener must be set first, and mixParts joins the two
 * parallel finishes.
 */
package com.pribelio.medialib;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.util.Log;

import annotation.NonNullValue;

import com.coder.ffmpeg.call.CommonCallBack;
import com.coder.ffmpeg.jni.FFmpegCommand;
import com.coder.ffmpeg.utils.CommandParams;
import com.coder.ffmpeg.utils.FFmpegUtils;
import com.pribelio.alglib.PageLoader;

import compat.PermissionCompat;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import palette.ColorPalette;

import filter.FilterType;

public class VideoEditor {
    /**
     * Set on the first getInstance call; every later call returns this same editor.
     */
    public static VideoEditor instance = null;
    public static final int DEFAULT_MODE = 1;

    public String sourcePath = null;           //原始视频文件名
    public String overlayPath = null;          //标签图片文件名
    public String outputPath = null;           //输出文件名

    public EditListener listener =null;

    /**
     * Default intermediate paths; createTargetFiles replaces all four with paths under the
     * external storage root and deletes any old files there.
     */
    public String mp4Path = "/storage/emulated/0/mp4target.mp4";
    public String aacPath = "/storage/emulated/0/aactarget.aac";
    public String mp3Path = "/storage/emulated/0/mp3target.mp3";
    public String aac2Path = "/storage/emulated/0/aac2target.aac";

    /**
     * Null until createTargetFiles runs; startCutWithAudio extracts into aacCutPath, so it needs
     * that call first.
     */
    public String mp4CutPath = null;
    public String aacCutPath = null;
    public String mp3CutPath = null;

    /**
     * Stays true unless onAudioDecode reports false; onFinish reads it to choose between a plain
     * copy and the audio mix.
     */
    public boolean audioDecoded = true;
    // When audio is not decoded, the mix waits for both the video's end and aac2Path's end.
    private final AtomicInteger mixParts = new AtomicInteger();
    public static final String LOG_TAG = "devuser";

    public Context context;                    //操作上下文
    public AlgImageView imageView;             //标签图层
    public boolean ready = true;
    public long duration = 0;                  //视频长度
    public int videoWidth = 0;                 //视频宽度 display width
    public int videoHeight = 0;                //视频高度 display height
    /**
     * Kept when the metadata has no capture frame rate; analyseVideo replaces it when one is
     * present.
     */
    public float frameRate = 25.0f;

    public int cutStartTime = 0;               //开始剪辑时点
    public int cutEndTime = 0;                 //结束剪辑时点
    /**
     * Example: cutStartTime 4 at 25 fps gives 100, so processor frame fn shows overlay position
     * 100 + fn.
     */
    public int startCount = 0;                 //开始剪辑时点对应的帧序号

    public TimelineProcessor processor = null; //时间线处理器
    /**
     * onProgress reads only element 0 and casts it to AlgImageView, so the list must hold that
     * view before frames arrive.
     */
    public ArrayList<BaseImageView> imageViews = new ArrayList<BaseImageView>();   //视频贴图图片数组

    /*
     * 单例模式，系统实例
    * */
    public static VideoEditor getInstance() {
        if (instance == null){
            instance = new VideoEditor();
        }
        return instance;
    }

    /*
    * 初始化环境，创建时间线处理器，添加标签图
    * */
    public final void prepareOverlay() {
        //检查存储器读写权限
        if (!hasStoragePermission()) {
            // Both calls go out so a caller that waits only for onComplete still ends.
            listener.onError("文件操作权限不够！");
            listener.onComplete();
            return;
        }
        // Fills duration, videoWidth, videoHeight, frameRate and startCount; if the file is
        // missing, or for values that fail to parse, earlier contents stay and the view below is
        // sized from them.
        this.analyseVideo(this.sourcePath);   //分析视频，获取视频参数

        ColorPalette.init(context);           //初始化颜色位图

        Log.e("devlead-medialib","prepare vWidth:"+videoWidth+" vHeight:"+videoHeight);
        // The view is sized, timed and rated from the values analyseVideo just set, so
        // analyseVideo must run first.
        imageView = new AlgImageView(context);
        imageView.setSize(videoWidth, videoHeight); //设置图片宽高
        imageView.setStartTime(0);           //设置播放开始时间
        imageView.setEndTime(duration);      //设置播放结束时间
        imageView.setRate(frameRate);        //设置帧率

        /*直接用资源中红黄蓝三种颜色的标签图生成数组*/
        imageView.setBubbles(BitmapFactory.decodeResource(context.getResources(),R.drawable.blue_bubble_),
                    BitmapFactory.decodeResource(context.getResources(),R.drawable.red_bubble_),
                BitmapFactory.decodeResource(context.getResources(),R.drawable.yellow_bubble_));


        // overlayPath must not be null, since new File throws NullPointerException; if no file
        // exists there, the method returns without starting processing or calling the listener.
        if (new File(overlayPath).exists()){
            imageView.loadOverlay(overlayPath,new PageLoader.CountListener() {
                @Override
                public void onCount(int message) {
                    // Counts of 10 or less are ignored; each count above 10 adds the view to
                    // imageViews and calls startProcessing.
                    if (message > 10) {
                        Log.i(LOG_TAG, "message》》》message: " + message);
                        imageViews.add(imageView);
                        startProcessing();
                    }
                }
            });
        }

    }
    /**
     * 设置帧率
     * */
    public void setRate(float rate) {
        frameRate = rate;

    }
    /**
     *  设置上下文
     * */
    public void setContext(Context context) {
        this.context = context;
    }
    /*
    * 开始时间线处理
    * */
    public final void startProcessing() {
        // Locks the editor so startProcessing and stopProcessing do not interleave on processor
        // and imageViews.
        synchronized (this) {
            // An existing processor is reused and reconfigured rather than replaced.
            if (processor == null) {
                //创建时间线处理器
                processor = new TimelineProcessor();
            }
            processor.setInputPath(this.sourcePath);    //设置输入文件
            processor.setFilter(FilterType.NONE);       //无滤镜
            processor.setOutputPath(mp4Path);//设置输出文件, .mp4
            processor.setListener(new TimelineProcessor.ProgressListener() {
                @Override
                public void onProgress(float percent, int fn) {
                    Log.i(LOG_TAG, "onProgress>count: " + fn);

                    // Position example: startCount 100 and fn 3 set frame 103, and that view's
                    // bitmap is handed to the processor as the overlay.
                    final AlgImageView view_ = (AlgImageView) imageViews.get(0);
                    view_.setPosition(startCount + fn);
                    processor.setOverlay(view_.getBitmap());
                    listener.onProgress(percent);
                }

                @Override
                public void onAudioDecode(Boolean decode) {
                    Log.i(LOG_TAG, "onAudioDecodec: " + decode);

                    audioDecoded = decode;//设置标志

                    // Starts the chain extract to aacPath, then mp3Path, then aac2Path. Whichever
                    // of onFinish and the chain's end comes second mixes aac2Path with the video.
                    if (!audioDecoded) {  //音频未能解码时提取原始音频
                        // Resetting to 0 before the chain starts clears counts left from an
                        // earlier run.
                        mixParts.set(0);
                        extractAudio(sourcePath, aacPath);
                    }
                }
                //时间线处理结束
                @Override
                public void onFinish() {
                    Log.i(LOG_TAG, "onFinish: " + audioDecoded);
                    if (!audioDecoded) {    //音频未解码时，使用转换后的aac音频与视频合并
                        // incrementAndGet keeps the count atomic across the processor's thread and
                        // the FFmpeg thread, so exactly one of them sees 2.
                        if (mixParts.incrementAndGet() == 2) mixAudioVideo(mp4Path, aac2Path, outputPath);
                    } else {  //否则直接复制输出文件
                        // copyFile ends by deleting the intermediates, mp4Path included, and
                        // calling listener.onComplete.
                        copyFile(mp4Path, outputPath);
                    }
                }
            });

            try {
                // duration is in milliseconds from the metadata; multiplying by 1000 turns 5000
                // into 5000000 for the end argument.
                processor.start(0, duration*1000, imageViews, context.getResources());
            } catch (IOException e) {
                // As with the permission failure, the error report is followed by onComplete.
                Log.i(LOG_TAG, "IOException: "+e.toString());
                listener.onError(e.toString());
                listener.onComplete();
            }
        }
    }

    /*
    * 停止时间线处理
    * */
    public void stopProcessing() {
        synchronized (this) {
            if (processor != null) {
                // Stopped and dropped so the next startProcessing builds a fresh processor.
                processor.stop();
                processor = null;
            }
                // Cleared even when no processor exists, so the overlay view has to be added again
                // before processing restarts.
                imageViews.clear();
        }
    }
    /*
     * 释放时间线处理
     * */
    public void release() {
        stopProcessing();
    }
    /*
    * 将AAC音频转换为MP3音频
    * */
    public final void convertAudioToMp3(String sourcePath, String targetPath) {
        // Each conversion runs on its own new thread; the MP3 task's callback continues the chain
        // to convertMp3ToAac.
        new Thread(new Mp3ConvertTask(this, sourcePath, targetPath)).start();
    }

    /*
    * 分析视频信息
    * */
    public final void analyseVideo(String fileName) {
        Log.i("devlead-medialib","analysisVideo>: " +fileName);
        File file = new File(fileName);
        // A missing file leaves every video field as it was.
        if (!file.exists()) {
            Log.i("devlead-medialib","not found fiile: " +fileName);
            return;
        }
        try {
            //视频元信息分析
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {

            Log.i("devlead-medialib","setDataSource>: " +fileName);
            retriever.setDataSource(fileName);

            Log.i("devlead-medialib","setDataSource>: " +fileName + " parse info");

            String duration_ = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);//时长
            String sVideoWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH); //宽
            String sVideoHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);//高
            // Holds the capture frame rate despite its name; null when the file does not carry
            // one.
            String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE);//帧率

            Log.i("devlead-medialib","analysisVideo width:"+sVideoWidth+" height:"+sVideoHeight);
            Log.i(LOG_TAG, "analysisVideo>rotation: " + rotation);
            Log.i(LOG_TAG, "analysisVideo>cutStartTime: " + cutStartTime);

            // Duration, width and height must be present. Parsing a null value throws
            // NumberFormatException, which is caught and logged below.
            duration = Long.parseLong(duration_);
            // If width parsing throws, duration has already been updated while width and height
            // keep their old values.
            videoWidth = Integer.parseInt(sVideoWidth);
            videoHeight = Integer.parseInt(sVideoHeight);
            Log.i("devlead-medialib","analysisVideo this.vWidth:"+videoWidth+" vHeight:"+videoHeight);

            // 根据时间计算帧编号
            if (rotation == null) {
                // The float product is truncated: cutStartTime 4 at the default 25.0 gives 100.
                startCount = (int) ((float) (cutStartTime * frameRate));
            } else {
                // Example: a capture rate of 29.97 with cutStartTime 4 gives 119.88, truncated to
                // 119; an unparsable rate throws before startCount changes.
                frameRate = Float.parseFloat(rotation);
                startCount = (int) ((float) (cutStartTime * frameRate));
            }

            Log.i("devlead-medialib", "analysisVideo>startCount: " + startCount);

            } finally {
                // Released in finally so the retriever is freed whether parsing succeeds or
                // throws.
                retriever.release();
            }
        } catch (IOException | NumberFormatException ex) {
            Log.i("devlead-medialib", "analysisVideo: " + ex.toString());
        }
    }

    /*
    * 检查存储卡读写权限
    * */
    public final boolean hasStoragePermission() {
        int p1 = PermissionCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
        int p2 = PermissionCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Both read and write must be granted; either one denied returns false.
        return (p1 == PackageManager.PERMISSION_GRANTED)
                && (p2 == PackageManager.PERMISSION_GRANTED);
    }
    /*
    * 复制文件函数
    * */
    public void copyFile(String sourcePath, String targetPath) {
        File file = null;
        InputStream in = null;
        OutputStream ot = null;
        int length = 0;
        try {
            file = new File(sourcePath);
            in = new FileInputStream(sourcePath);
            ot = new FileOutputStream(targetPath);
            // Copies in 1024-byte chunks; read returns -1 at end of file, and only length bytes
            // are written per chunk so the last short chunk is not padded.
            byte buffer[] = new byte[1024];
            while (-1 != (length = in.read(buffer))) {
                ot.write(buffer, 0, length);
            }
            in.close();
            ot.flush();
            ot.close();
        } catch (Exception e) {
            e.printStackTrace();
            // The failure is reported here; the finally block still follows with onComplete
            // through deleteTargetFiles.
            listener.onError(e.toString());
        } finally {
            // Closing again quietly releases streams left open when an exception skipped the
            // closes above; closing an already closed file stream has no effect.
            closeQuietly(in);
            closeQuietly(ot);
            // Runs on success and failure alike, removing the four intermediates, mp4Path (the
            // copy's source) among them, and signalling completion.
            deleteTargetFiles(); //删除临时文件
        }
    }

    /**
     * Null-tolerant close that drops its IOException, so cleanup cannot mask the earlier result.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }
    /*
    * 创建视频剪切相关文件名，并删除目标文件及临时文件
    * */
    public void createTargetFiles() {
        // All seven paths are rebuilt under the external storage root, and any file already there
        // is deleted so every step writes to an empty target.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        Log.i(LOG_TAG, "creatTargetFiles: " + path);

        this.mp4Path = path + "/mp4target" + ".mp4";
        File file = new File(mp4Path);
        if (file.exists()) {
            file.delete();
        }

        this.aacPath = path + "/aactarget" + ".aac";
        file = new File(aacPath);
        if (file.exists()) {
            file.delete();
        }

        this.mp3Path = path + "/mp3target.mp3";
        file = new File(mp3Path);
        if (file.exists()) {
            file.delete();
        }

        this.aac2Path = path + "/aac2target.aac";
        file = new File(aac2Path);
        if (file.exists()) {
            file.delete();
        }

        this.mp4CutPath = path + "/mp4cuttarget" + ".mp4";
        file = new File(mp4CutPath);
        if (file.exists()) {
            file.delete();
        }

        this.aacCutPath = path + "/aaccuttarget" + ".aac";
        file = new File(aacCutPath);
        if (file.exists()) {
            file.delete();
        }

        this.mp3CutPath = path + "/mp3cuttarget" + ".mp3";
        file = new File(mp3CutPath);
        if (file.exists()) {
            file.delete();
        }
    }
    /*
    * 剪切音频文件
    * */
    public final void cutAudio(final String inputPath, final int startTime, final int dura, final String outputPath) {
        // Runs on a new thread so the caller returns at once; with -ss and -t after -i, FFmpeg
        // starts startTime seconds into the input, keeps dura seconds, and -c copy copies streams
        // without re-encoding.
        new Thread(new Runnable() {
            @Override
            public void run() {
                //剪切操作
                String cmd = (new CommandParams())
                        .append("-i")
                        .append(inputPath)
                        .append("-ss")
                        .append("" + startTime)
                        .append("-t")
                        .append("" + dura)
                        .append("-c")
                        .append("copy")
                        .append(outputPath)
                        .get();

                //执行指令
                FFmpegCommand.runCmd(cmd, new CommonCallBack() {
                    public void handleCancel() {
                        super.onCancel();
                    }

                    public void handleComplete() {
                        super.onComplete();
                        Log.i(LOG_TAG, "cutAudio>onComplete: ");
                    }

                    public void handleError(int i, @NonNullValue String errorMsg) {
                        super.onError(i, errorMsg);
                    }
                });
            }
        }).start();
    }
    /*
    * 剪切视频文件
    * */
    public final void cutVideo(final String inputPath, final int startTime, final int durat, final String outputPath) {
        // durat becomes VideoCutTask's endTime; on success the cut becomes the source and the
        // overlay starts.
        new Thread(new VideoCutTask(this, inputPath, startTime, durat, outputPath)).start();
    }
    /*
    * 删除临时文件
    * */
    public final void deleteTargetFiles() {
        // Deletes only the four intermediates, not the three cut files, and ends with
        // listener.onComplete, which is how the copy and mix paths report completion.
        Log.i(LOG_TAG, "deleTargetFiles: ");
        File file = new File(mp4Path);
        if (file.exists()) {
            file.delete();
        }
        file = new File(aacPath);
        if (file.exists()) {
            file.delete();
        }
        file = new File(mp3Path);
        if (file.exists()) {
            file.delete();
        }
        file = new File(aac2Path);
        if (file.exists()) {
            file.delete();
        }

        listener.onComplete();
    }
    /*
    * 提取原始音频文件
    * */
    public final void extractAudio(String inputPath, String outputPath) {
        // Starts the chain: extraction, then MP3, then aac2Path, then a mix once mixParts reaches
        // 2.
        new Thread(new AudioExtractTask(this, inputPath, outputPath)).start();
    }
    /*
    * 设置监听器
    * */
    public void initWithListener(String fileName, int startTime, int dur, String outputName, EditListener listener) {
        // Stores the listener that later progress, errors and completion are sent to.
        this.listener = listener;
    }
    /*
     * 开始视频裁剪
     * */
    public void startCutWithAudio(String sourcePath, String overlayPath, int startTime, int dur,
                                  String outputName, EditListener listener) {
        // Nothing is cut here; only the audio extraction into aacCutPath starts, so
        // createTargetFiles must have set that path.
        this.listener = listener;
        this.sourcePath = sourcePath;
        this.overlayPath = overlayPath;
        this.outputPath = outputName;
        this.cutStartTime = startTime;
        // dur is stored as the cut's end time.
        this.cutEndTime = dur;
        this.extractAudio(this.sourcePath,this.aacCutPath);
    }
    /*
     *开始视频OverLay
     * */
    public void startOverlay(String sourcePath, String overlayPath, String outputName, EditListener listener) {
        this.listener = listener;
        this.sourcePath = sourcePath;
        this.overlayPath = overlayPath;
        this.outputPath = outputName;
        // A zero start makes startCount 0, so overlay positions match processor frame numbers.
        this.cutStartTime = 0;
        this.prepareOverlay();
    }
    /*
    * 合并视频和音频
    * */
    public final void mixAudioVideo(final String videoPath, final String audioPath, final String outputPath) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on a new thread; success deletes the intermediates, which also sends
                // listener.onComplete.
                String cmd = FFmpegUtils.mixAudioVideo(videoPath, audioPath, outputPath);
                FFmpegCommand.runCmd(cmd, new CommonCallBack() {
                    public void handleCancel() {
                        super.onCancel();
                    }

                    @Override
                    public void onComplete() {
                        handleComplete();
                    }

                    public void handleComplete() {
                        super.onComplete();
                        Log.i(LOG_TAG, "mixAudioVideo>onComplete: ");
                        // mp4Path and aac2Path are deleted only after the mix has finished writing
                        // its output.
                        deleteTargetFiles();
                    }

                    public void handleError(int i, @NonNullValue String errorMsg) {
                        super.onError(i, errorMsg);
                    }
                });
            }
        }).start();
    }
    /*
    * 将MP3音频文件转换为AAC音频文件
    * */
    public final void convertMp3ToAac(String inputPath, String outputPath) {
        //将mp3转为aac
        Log.i(LOG_TAG, "mp32aac>iPath: "+inputPath);
        Log.i(LOG_TAG, "mp32aac>oPath: "+outputPath);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // In the chain inputPath is the MP3 and outputPath is aac2Path.
                String cmd = FFmpegUtils.transformAudio(inputPath, outputPath);
                FFmpegCommand.runCmd(cmd, new CommonCallBack() {
                    public void handleCancel() {
                        super.onCancel();
                    }

                    @Override
                    public void onComplete() {
                        handleComplete();
                    }

                    // aac2Path is complete: the mix starts here if the video has ended already.
                    public void handleComplete() {
                        super.onComplete();
                        Log.i(LOG_TAG, "mp32aac>onComplete: ");
                        // VideoEditor.this.outputPath is the final output; the plain name
                        // outputPath would be this method's aac2Path parameter.
                        if (mixParts.incrementAndGet() == 2) mixAudioVideo(mp4Path, aac2Path, VideoEditor.this.outputPath);
                    }

                    public void handleError(int i, @NonNullValue String errorMsg) {
                        super.onError(i, errorMsg);
                        Log.i(LOG_TAG, "onError>errorMsg: "+errorMsg);
                    }
                });
            }
        }).start();
    }
    /*
    * 监听接口定义
    * */
    public interface EditListener {
        /**
         * progress is the percent forwarded unchanged from the processor.
         */
        void onProgress(float progress);
        /**
         * Called after deleteTargetFiles, and after the permission or start failures in
         * prepareOverlay and startProcessing.
         */
        void onComplete();
        /**
         * Receives exception text, FFmpeg cut errors and the permission message.
         */
        void onError(@NonNullValue String msg);
    }
}
