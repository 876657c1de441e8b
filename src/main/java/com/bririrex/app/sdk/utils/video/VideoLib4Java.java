/*
 * Cuts MP4 files by time and reads facts straight from their box headers. fetchVideo and delVideo
 * load the movie with mp4parser, move the requested times to the sync-sample times of the single
 * track that has sync samples, and turn those times into sample indices for every track.
 * fetchVideo keeps the span between the indices and delVideo drops it; both then write a new file
 * with DefaultMp4Builder. getDuration and getTrackInfo instead walk raw box headers on one
 * FileInputStream, and descend into container boxes by recursing on the same stream, so each
 * nested call consumes bytes that the caller's loop would otherwise read. isContainAudio builds on
 * getTrackInfo.
 */
package com.bririrex.app.sdk.utils.video;

import com.coremedia.iso.IsoTypeReader;
import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;
import com.bririrex.app.sdk.utils.IoUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.video.utils.VideoUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * 视频处理类（仅支持处理MP4视频文件）
 */
public class VideoLib4Java {
    /**
     * Tag passed to VLog for every error logged here.
     */
    private final String logTag = "VideoLib4Java";

    /**
     * 将时间对齐到同步帧：after 为 true 时取之后的同步帧时间，否则取之前的同步帧时间
     */
    private  double findSyncSampleTime(Track track, double startTime, boolean after) {
        double previousTime = 0;
        double time = 0;
        // Slot k holds the start time of the sample numbered getSyncSamples()[k]; the binary
        // searches below need those 1-based numbers sorted ascending.
        double[] syncSampleTimes = new double[track.getSyncSamples().length];
        for (int i = 0; i < track.getSampleDurations().length; i++) {
            long delta = track.getSampleDurations()[i];
             // Loop index i is sample number i + 1. Example: durations [1000, 1000, 1000],
             // timescale 1000, sync samples [1, 3] give times [0.0, 2.0].
             if (Arrays.binarySearch(track.getSyncSamples(), i + 1) >= 0) {
                syncSampleTimes[Arrays.binarySearch(track.getSyncSamples(), i + 1)] = time;
            }
            time = time + (double) delta / (double) track.getTrackMetaData().getTimescale();
        }
        // With times [0.0, 2.0] and startTime 1.5, the first time above it is 2.0, so after
        // returns 2.0 and otherwise previousTime 0.0 is returned; if the first sync time already
        // exceeds startTime, the result is 0.
        for (double timeOfSyncSample : syncSampleTimes) {
            if (timeOfSyncSample > startTime) {
                if (after) {
                    return timeOfSyncSample;
                } else {
                    return previousTime;
                }
            }
            previousTime = timeOfSyncSample;
        }
        // Reached when no sync time exceeds startTime; the last sync time is returned whatever
        // after says.
        return syncSampleTimes[syncSampleTimes.length - 1];
    }
    
    /** 读取视频文件时长<br>
     * @param is 视频文件输入流
     * @return 时长（秒），未找到时为 0
     * @throws IOException  
     */
	private long readMovieDuration(InputStream is) throws IOException {
		// need read atom head
		while (is.available() > 0) {
			// Each box begins with a 32-bit size that counts these 8 header bytes, followed by a
			// 4-character type.
			byte[] head = new byte[8];
			is.read(head);
			long atomSize = VideoUtil.readUint32(head, 0);
			if (atomSize < 8) {
				throw new IOException("Invalid atom size: " + atomSize);
			}
			String atomType = new String(head, 4, 4, "utf-8");

			// moov is a container, so the recursive call reads its child boxes from the current
			// position, and its answer ends the search.
			if (atomType.equals("moov")) {
				return readMovieDuration(is);
			}

			if (atomType.equals("mvhd")) {
				// At least 20 payload bytes are needed to reach the version-0 timescale and
				// duration.
				byte[] data = readAtomData(is, atomSize, 20);

				ByteBuffer byteBuffer = ByteBuffer.wrap(data);
				long timescale;
				long duration;
				// The first payload byte is the version. Version 1 has 8-byte creation and
				// modification times, so the timescale sits at offset 20 (1 + 3 flag bytes + 8 +
				// 8) and is followed by an 8-byte duration. Version 0 uses 4-byte fields, which
				// puts it at offset 12.
				if (IsoTypeReader.readUInt8(byteBuffer) == 1) {	//64-bit
					if (data.length < 32) {
						throw new IOException("Invalid atom size: " + atomSize);
					}
					byteBuffer.position(20);
					timescale = IsoTypeReader.readUInt32(byteBuffer);
					duration = byteBuffer.getLong();
				} else {		//32-bit
					byteBuffer.position(12);
					timescale = IsoTypeReader.readUInt32(byteBuffer);
					duration = byteBuffer.getInt();
				}
				// Integer division drops the fraction: duration 95500 with timescale 1000 gives 95
				// seconds.
				return duration/timescale;
			}

			// Skips the payload of a box that is neither moov nor mvhd.
			is.skip(atomSize - 8);
		}

		// The stream ran out without an mvhd box.
		return 0;
	}

	/**
	 * Reads the payload that follows the 8-byte header. It fails when the payload is shorter than
	 * minSize or larger than what available() reports, and that bound also keeps the int cast
	 * below in range.
	 */
	private byte[] readAtomData(InputStream is, long atomSize, int minSize) throws IOException {
		long dataSize = atomSize - 8;
		if (dataSize < minSize || dataSize > is.available()) {
			throw new IOException("Invalid atom size: " + atomSize);
		}
		byte[] data = new byte[(int) dataSize];
		is.read(data);
		return data;
	}
	
	private void readHandlerTypes(InputStream inputStream, List<String> list) throws IOException {
    	while (inputStream.available() > 0) {
			byte[] head = new byte[8];
			inputStream.read(head);
			long atomSize = VideoUtil.readUint32(head, 0);
			if (atomSize < 8) {
				throw new IOException("Invalid atom size: " + atomSize);
			}
			String atomType = new String(head, 4, 4, "utf-8");

			// These containers are entered by recursion. When the inner loop returns, the stream
			// has been read further, and this loop continues from there.
			if (atomType.equals("moov") || atomType.equals("mdia") 
					|| atomType.equals("trak")) {
				readHandlerTypes(inputStream, list);
				continue;
			}
			if (atomType.equals("hdlr")) {
				byte[] data = readAtomData(inputStream, atomSize, 12);

				// An hdlr payload holds 4 version/flag bytes and 4 pre-defined bytes, then the
				// handler type (such as "vide" or "soun") at offset 8; hence the minimum of 12.
				list.add(new String(data, 8, 4));
			} else {
				inputStream.skip(atomSize - 8);
			}
		}
    }

    /** 按时长剪切视频<br>
     * 指定的起始和终止的位置是大概值
     * @param startTime  剪取起始时间（秒）
     * @param endTime 剪取结束时间（秒）
     * @param vPath  要剪取的文件路径
     * @param targetMp4 保存路径
     * @return 0 成功, 小于0 错误
     */
    public  int delVideo(float startTime, float endTime, String vPath, String targetMp4) {
        int result = 0;
        // Any existing output is removed before the movie is read.
        File f = new File(targetMp4);
        if(f.exists()){
            f.delete();
        }
        FileOutputStream fs = null;
        FileChannel fc = null;
        try {
            Movie movie = MovieCreator.build(vPath);

            List<Track> tracks = movie.getTracks();
            // The original track list is kept for reading, and the movie is emptied so that it
            // ends up holding only the rebuilt tracks.
            movie.setTracks(new LinkedList<Track>());

            double startSeconds = startTime;
            double endSeconds = endTime;
            boolean timeCorrected = false;

            for (Track track : tracks) {
                if (track.getSyncSamples() != null && track.getSyncSamples().length > 0) {
                    if (timeCorrected) {
                        // Only one track with sync samples is allowed. A second one throws, and
                        // that is reported as -4 below.
                        throw new RuntimeException("The startTime has already been corrected by another track with SyncSample. Not Supported.");
                    }
                    // The start moves back to the sync sample at or before it, and the end moves
                    // forward to the first sync sample after it.
                    startSeconds = findSyncSampleTime(track, startSeconds, false);
                    endSeconds = findSyncSampleTime(track, endSeconds, true);
                    timeCorrected = true;
                }
            }

            for (Track track : tracks) {
                long currentSample = 0;
                double currentTime = 0;
                long startSample = -1;
                long endSample = -1;

                for (int i = 0; i < track.getSampleDurations().length; i++) {
                    long delta = track.getSampleDurations()[i];

                    // startSample ends as the last sample whose start time is at or before
                    // startSeconds.
                    if (currentTime <= startSeconds) {
                        // current sample is still before the new starttime
                        startSample = currentSample;
                    }
                    // endSample becomes the last sample starting at or before endSeconds. Example:
                    // 1-second samples with startSeconds 2 and endSeconds 5 give startSample 2 and
                    // endSample 5.
                    if (currentTime <= endSeconds) {
                        // current sample is after the new start time and still before the new endtime
                        endSample = currentSample;
                    } else {
                        // current sample is after the end of the cropped video
                        break;
                    }
                    currentTime += (double) delta / (double) track.getTrackMetaData().getTimescale();
                    currentSample++;
                }
                // Joins the samples before startSample with those from endSample on, dropping
                // the span between them.
                Track keptTrack = new AppendTrack(new CroppedTrack(track, 0, startSample),
                        new CroppedTrack(track, endSample, track.getSampleDurations().length));
                // With that example, the track becomes CroppedTrack(track, 0, 2) followed by
                // CroppedTrack(track, 5, n), where n is the sample count.
                movie.addTrack(keptTrack);
            }
            // Builds the whole MP4 structure from the rebuilt tracks before the output file is
            // created.
            Container out = new DefaultMp4Builder().build(movie);
            f.createNewFile();
            fs = new FileOutputStream(f);
            fc = fs.getChannel();
            out.writeContainer(fc);

        } catch (Exception e) {
            VLog.e(logTag, e.getMessage(), e);
            // Any failure, including the sync-sample conflict, is reported as -4.
            result = -4;
        } finally {
        	 // The channel is closed before the stream that owns it, on both success and failure.
        	 IoUtils.closeSilently(fc);
             IoUtils.closeSilently(fs);
        }
        return result;
    }

    /** 按时长截取视频<br>
     * @param startTime 截取起始位置（秒）
     * @param endTime 截取时长（秒），与起始位置相加得到结束位置
     * @param vPath  要截取的文件路径
     * @param targetFile 保存路径
     * @return 0 成功, -1 错误
     */
    public  int fetchVideo(float startTime, float endTime, String vPath, String targetFile) {
        File f = new File(targetFile);
        if(f.exists()){
            f.delete();
        }
        // The second argument is a length, so it becomes an absolute end here: start 10 and length
        // 5 give end 15.
        endTime += startTime;
        FileOutputStream fs = null;
        FileChannel fc = null;
        try {
            Movie movie = MovieCreator.build(vPath);
            List<Track> tracks = movie.getTracks();
            movie.setTracks(new LinkedList<Track>());
            double startSeconds = startTime;
            double endSeconds = endTime;
            boolean timeCorrected = false;
            for (Track track : tracks) {
                if (track.getSyncSamples() != null && track.getSyncSamples().length > 0) {
                    if (timeCorrected) {
                        throw new RuntimeException("The startTime has already been corrected by another track with SyncSample. Not Supported.");
                    }
                    startSeconds = findSyncSampleTime(track, startSeconds, false);
                    endSeconds = findSyncSampleTime(track, endSeconds, true);
                    timeCorrected = true;
                }
            }
            for (Track track : tracks) {
                long currentSample = 0;
                double currentTime = 0;
                long startSample = -1;
                long endSample = -1;

                for (int i = 0; i < track.getSampleDurations().length; i++) {
                    long delta = track.getSampleDurations()[i];

                    if (currentTime <= startSeconds) {
                        // current sample is still before the new starttime
                        startSample = currentSample;
                    }
                    if (currentTime <= endSeconds) {
                        // current sample is after the new start time and still before the new endtime
                        endSample = currentSample;
                    } else {
                        // current sample is after the end of the cropped video
                        break;
                    }
                    currentTime += (double) delta / (double) track.getTrackMetaData().getTimescale();
                    currentSample++;

                }
            // Keeps only the samples from startSample up to endSample, which are the indices the
            // loop above found for this track.
            Track  croppedTrack = new CroppedTrack(track, startSample, endSample);

                movie.addTrack(croppedTrack);
            }
            Container out = new DefaultMp4Builder().build(movie);
            f.createNewFile();
            fs = new FileOutputStream(f);
            fc = fs.getChannel();
            out.writeContainer(fc);
            
        } catch (Exception e) {
           VLog.e(logTag, e.getMessage(), e);
           // Returning from the catch block still runs the finally block, so the streams are
           // closed.
           return -1;
        } finally {
        	IoUtils.closeSilently(fc);
            IoUtils.closeSilently(fs);
        }
        return 0;
    }

    /** 取视频的时长
     * 
     * @param filePath
     * @return 时长（秒）
     */
    public  long getDuration(String filePath) {
    	FileInputStream fins = null;
    	try {
    		fins = new FileInputStream(new File(filePath));
			// An IOException gives 0, the same result as a file with no mvhd box.
			return readMovieDuration(fins);
		} catch (IOException e) {
		} finally {
			IoUtils.closeSilently(fins);
		}
		return 0;
    }

    /** 视频所带的信息
     * 用于判断视频是否有声音
     * vide：视频 
     * soun：声音
     * @param filePath
     * @return 
     */
    public  String[] getTrackInfo(String filePath) {
    	List<String> list = new ArrayList<String>();
    	FileInputStream fins = null;
    	try {
    		fins = new FileInputStream(new File(filePath));
    		readHandlerTypes(fins, list);
    		// Handler types come out in the order their hdlr boxes appear in the file.
    		return list.toArray(new String[list.size()]);
		} catch (IOException e) {
		} finally {
			IoUtils.closeSilently(fins);
		}
		// Null means the file could not be opened or read; an empty array means no hdlr box was
		// found.
		return null;
    }

    /**
     * 获取视频文件是否含有声音
     * @param filePath
     * @return
     */
    public boolean isContainAudio(String filePath) {
    	String[] audioInfo = getTrackInfo(filePath);

    	// Unreadable files and files without handler types both count as having no audio.
    	if (audioInfo == null || audioInfo.length <= 0) {
			return false;
		}

    	for(String _info : audioInfo){
    		// "soun" is the handler type of an audio track.
    		if (_info.equals("soun")) {
    			return true;
    		}
    	}

		return false;
	}
 
}
