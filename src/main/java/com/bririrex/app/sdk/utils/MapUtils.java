/*
 * Static helpers for map and GPS work: detecting which map apps are installed, converting
 * coordinates between degree-minute strings and EXIF rational triples, formatting speeds and
 * locations, comparing GPS points, and building a route from a log file. getRoutesByFlie reads a
 * log line by line into GPS points, extra records, G-sensor samples and track points, then joins
 * them by key and by time order. writeGpsInfoToJpeg and readGpsByJpegFile are the write and read
 * sides of the EXIF GPS tags, each using one of the private rational converters. The view-capture
 * methods render a View into a Bitmap through its drawing cache.
 */
package com.bririrex.app.sdk.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.util.Log;
import android.view.View;

import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.video.ViewCaptureOptions;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.gps.model.GSensorData;
import com.bririrex.app.sdk.bz.gps.model.GpsExtraData;
import com.bririrex.app.sdk.bz.gps.model.GpsInfo;
import com.bririrex.app.sdk.bz.gps.model.GpsPoint;
import com.bririrex.app.sdk.bz.paiyouq.model.TrackPointData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class MapUtils {

    public static final String GOOGLE_MAP_PACKAGE_NAME = "";
    public static final String TECENT_MAP_PACKAGE_NAME = "";
    /**
     * Package names that checkMapInstall looks for, each tied to one fixed slot of its result
     * array.
     */
    public static final String GAODE_MAP_PACKAGE_NAME = "com.autonavi.minimap";
    public static final String BAIDU_MAP_PACKAGE_NAME = "com.baidu.BaiduMap";
    /**
     * Template with five string placeholders, filled in order with place name, latitude,
     * longitude, dev and style.
     */
    public static final String GAODE_MAP_NAVI_STRING = "androidamap://navi?sourceApplication=SampleApp&poiname=%s&lat=%s&lon=%s&dev=%s&style=%s";
    public static final int MAP_TYPE_DEFAULT = -1;
    /**
     * These codes 0 to 3 follow the same index order as the array returned by checkMapInstall.
     */
    public static final int MAP_TYPE_BAIDU = 0;
    public static final int MAP_TYPE_GAODE = 1;
    public static final int MAP_TYPE_GOOGLE = 2;
    public static final int MAP_TYPE_TENCENT = 3;
    public static final String MAKEBITMAP_VIEW_ERROR = "makebitmap_view_error";

    public static final String TAG = "MapUtils";

    /**
     * @return boolean[]
     *             0 --> BaiduMap
     *             1 --> GaodeMap
     *             2 --> GoogleMap
     *             3 --> TencentMap
     */
    public static boolean[] checkMapInstall() {
        // The array is allocated before the try, so if the package query throws, all four slots
        // stay false.
        boolean[] result = new boolean[4];
        try {
            // Reads the context from the SdkManager singleton, so it must be set before this call;
            // any failure is logged and the all-false array is returned.
            List<PackageInfo> packages = SdkManager.getInstance().context.getPackageManager().getInstalledPackages(0);
            List<String> packageNames = new ArrayList<String>();
            if (packages != null) {
                for (int i = 0; i < packages.size(); i++) {
                    String packageName = packages.get(i).packageName;
                    packageNames.add(packageName);
                }
            }
            // contains compares whole package names, so a slot is true only on an exact match.
            result[0] = packageNames.contains(BAIDU_MAP_PACKAGE_NAME);
            result[1] = packageNames.contains(GAODE_MAP_PACKAGE_NAME);
            result[2] = packageNames.contains(GOOGLE_MAP_PACKAGE_NAME);
            result[3] = packageNames.contains(TECENT_MAP_PACKAGE_NAME);
        } catch (Exception e) {
            VLog.e(TAG, e);
        }
        return result;
    }

    /**
     * Splits an unsigned "degrees then decimal minutes" string after dl characters into an EXIF
     * rational triple; for example "3123.456" with dl 2 gives degrees 31, minutes 23 and seconds
     * (23.456-23)*60*10000 truncated to 273600, so the result is "31/1,23/1,273600/10000". No
     * exception is caught here: a string shorter than dl or non-numeric parts throw to the caller.
     */
    private static String convertGpsInfoToRationalLatLon(String latLongString, int dl) {
        if (latLongString == null) {
            return null;
        }
        int ds = (int) (Double.parseDouble(latLongString.substring(0, dl)));
        int fs = (int) (Double.parseDouble(latLongString.substring(dl)));
        // Seconds are scaled by 10000 and truncated, keeping four decimal places in an integer
        // numerator over 10000.
        int miaos = (int) (((Double.parseDouble(latLongString.substring(dl)) - fs) * 60) * 10000);
        return String.valueOf(ds) + "/" + 1 + "," + String.valueOf(fs) + "/" + 1 + "," + String.valueOf(miaos) + "/" + 10000;
    }

    /**
     * Reverse of the converter above: parses "a/b,c/d,e/f" into degrees, minutes and seconds and
     * rebuilds a degree-minute string; for example "31/1,23/1,273600/10000" with dl 2 gives 31, 23
     * and 27.36, the seconds become 27.36/60 = 0.456 minutes, and the result is "3123.456".
     */
    private static String convertRationalLatLonToGpsInfo(String rationalString, String ref, int dl) {
        try {
            String[] parts = rationalString.split(",");
            String[] pair;
            pair = parts[0].split("/");
            double degrees = Double.parseDouble(pair[0].trim()) / Double.parseDouble(pair[1].trim());
            pair = parts[1].split("/");
            double fens = Double.parseDouble(pair[0].trim()) / Double.parseDouble(pair[1].trim());
            pair = parts[2].split("/");
            double miaos = Double.parseDouble(pair[0].trim()) / Double.parseDouble(pair[1].trim());
            double duStr = degrees + fens + miaos;
            // A zero or negative sum, such as "0/1,0/1,0/1", yields an empty string rather than a
            // coordinate.
            if (duStr <= 0) {
                return "";
            }
            String dus = (int) degrees + "";// 得到度
            // Left-pads the degrees with zeros to dl digits, so 5 degrees with dl 3 becomes "005".
            if (dus.length() < dl) {
                for (int i = dus.length(); i < dl; i++) {
                    dus = "0" + dus;
                }
            }
            // 秒换算为分, 再缩小到不大于1
            double divisor = 60;
            // The first pass divides by 60 to turn seconds into minutes; while the value is still
            // above 1, later passes divide by 10, so 75 seconds becomes 1.25 and then 0.125.
            do {
                miaos = miaos / divisor;
                divisor = 10;
            } while (!(miaos <= 1));
            double f = fens + miaos;
            String duStrs;
            // Minutes below 10 get a leading zero so they keep two integer digits: degrees "31"
            // with 5.5 minutes gives "3105.5".
            if (f < 10)
                duStrs = dus + "0" + f;
            else
                duStrs = dus + f;
            return !ref.equals("") && !ref.equals("") ? duStrs : "-" + duStrs;
        } catch (Exception e) {
            VLog.e(TAG, e);
            // On any parse failure, the input rational string is returned unchanged.
            return rationalString;
        }

    }

    /**
     * Returns UTC epoch milliseconds from the EXIF GPS date and time tags, or -1 when
     * exifInterface is null, a tag is missing or parsing fails.
     */
    public static long coverDateTime(ExifInterface exifInterface) {

        long ts = -1L;
        if (exifInterface == null) {
            return ts;
        }

        try {

            // timeStamp holds the date-stamp tag and dateStamp holds the time-stamp tag, so the
            // joined string is date first, then time, matching the pattern below.
            String timeStamp = exifInterface.getAttribute(ExifInterface.TAG_GPS_DATESTAMP);
            String dateStamp = exifInterface.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP);

            if (timeStamp == null || dateStamp == null) {
                return ts;
            }

            String str = timeStamp + " " + dateStamp;

            ParsePosition position = new ParsePosition(0);
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            // With a ParsePosition, parse returns null on bad input instead of throwing, which is
            // caught by the null check.
            Date date = formatter.parse(str, position);
            if (date == null) {
                return ts;
            }
            return date.getTime();
        } catch (IllegalArgumentException e) {
        }
        return ts;
    }

    /**
     * Picks a UTC or default-zone formatter; if formatting throws, epoch 0 is formatted in UTC
     * instead. Each call builds a new formatter, so no formatter instance is shared between calls.
     */
    public static String formatCameraTimeStr(long time, boolean utcTime) {
        try {
            if (utcTime) {
                return utcFormat().format(time);
            } else {
                return locFormat().format(time);
            }
        } catch (Exception e) {
            return utcFormat().format(0);
        }
    }

    /**
     * Differs from locFormat only in pinning the time zone to UTC; locFormat keeps the device
     * default zone.
     */
    private static SimpleDateFormat utcFormat() {
        SimpleDateFormat f = new SimpleDateFormat("");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    private static SimpleDateFormat locFormat() {
        return new SimpleDateFormat("");
    }

    /**
     * The flag here means local time when true, the opposite sense of utcTime in
     * formatCameraTimeStr. A ParseException is logged and gives 0.
     */
    public static long parseCameraTimeStr(String str, boolean localTime) {
        try {
            if (localTime) {
                return locFormat().parse(str).getTime();
            } else {
                return utcFormat().parse(str).getTime();
            }
        } catch (ParseException e) {
            VLog.e(TAG, e);
            return 0;
        }
    }

    /**
     * Drops the sign and truncates the decimal text, keeping 6 characters for latitude and 7 for
     * longitude; for example 31.2304 and -121.4737 give "31.230,121.473". The zero padding keeps
     * short values such as 5.0 long enough to cut, giving "5.0000".
     */
    public static String formatLocation(double latitude, double longitude) {
        String strLatitude = "";
        String strLongitude = "";
        try {
            strLatitude += (latitude + "000000").substring(0, 6) + "";
            if (latitude < 0) {
                strLatitude = "";
                strLatitude += (-latitude + "000000").substring(0, 6) + "";
            }
            strLongitude += (longitude + "0000000").substring(0, 7) + "";
            if (longitude < 0) {
                strLongitude = "";
                strLongitude += (-longitude + "0000000").substring(0, 7) + "";
            }
        } catch (Exception e) {
            strLatitude = "";
            strLongitude = "";
        }
        return strLatitude + "," + strLongitude;
    }

    /**
     * Takes "ddmm.mmmm" latitude and "dddmm.mmmm" longitude with an optional '-', converts them to
     * decimal degrees and formats them; for example "3123.456" becomes 31 + 23.456/60, about
     * 31.3909, printed as "31.390". Any failure, including null input, resets both values to 0.0.
     */
    public static String formatLocation(String latitude, String longitude) {
        double lat = 0.0, lon = 0.0;

        int latSig = 1, lngSig = 1;
        try {
            if (latitude.contains("-")) {
                latitude = latitude.replace("-", "");
                latSig = -1;
            }
            if (longitude.contains("-")) {
                longitude = longitude.replace("-", "");
                lngSig = -1;
            }
            lat = Double.parseDouble(latitude.substring(0, 2));
            lat = lat + Double.parseDouble(latitude.substring(2)) / 60;

            lon = Double.parseDouble(longitude.substring(0, 3));
            lon = lon + Double.parseDouble(longitude.substring(3)) / 60;
        } catch (Exception e) {
            lat = 0.0;
            lon = 0.0;
        }
        // The sign is restored here, but the double overload prints absolute values, so the output
        // carries no hemisphere.
        return formatLocation(lat * latSig, lon * lngSig);
    }

    public static String formatSpeed(long k) {
        return formatSpeed(k, false);
    }

    /**
     * Mileage uses exactly the same scaling as speed.
     */
    public static String formatMileage(long m) {
        return formatSpeed(m);
    }

    /**
     * Prints k/1000 with fewer decimals as k grows, using integer division before the float step:
     * 12345 gives 12.34, 123456 gives 123.4, and 1234567 gives "1234". With hasAccu, every value
     * takes one decimal, so 12345 gives 12.3.
     */
    public static String formatSpeed(long k, boolean hasAccu) {
        float speed = 0;
        if (hasAccu) {
            speed = k / 100 / 10f;
        } else {
            if (k > 999999) {
                return k / 1000 + "";
            } else if (k > 99999) {
                speed = k / 100 / 10f;
            } else {
                speed = k / 10 / 100f;
            }
        }
        return speed + "";
    }

    /**
     * 计算两个gps point之间的距离
     */
    public static double getDistance(GpsPoint pt1, GpsPoint pt2) {
        if (null == pt1 || null == pt2)
            return 0;
        double[] latLng1 = pt1.getLatLng();
        double[] latLng2 = pt2.getLatLng();
        float[] distence = new float[1];
        Location.distanceBetween(latLng1[0], latLng1[1], latLng2[0], latLng2[1], distence);
        return distence[0];
    }

    public static List<GpsPoint> getRoutesByFlie(CameraDevice cameraDevice, File log) {
        return getRoutesByFlie(cameraDevice, log, null);
    }

    public static List<GpsPoint> getRoutesByFlie(CameraDevice cameraDevice, File log, List<TrackPointData> trackPointDatas) {
        return getRoutesByFlie(cameraDevice, log, trackPointDatas, false);
    }

    /**
     * GPS point and extra-data lines are read only before $GPSENDTIME, and $GSENSOR lines only
     * before $GSENSORENDTIME; any other line is offered to TrackPointData.build, and null results
     * are dropped. After reading, points are joined with extras, G-sensor samples and track
     * points.
     */
    public static List<GpsPoint> getRoutesByFlie(CameraDevice cameraDevice, File log, List<TrackPointData> trackPointDatas, boolean isOnlyGpsRoute) {
        List<GpsPoint> gpsPoints = new ArrayList<GpsPoint>();
        if (null == log || !log.exists()) return gpsPoints;

        BufferedReader reader = null;
        boolean isGpsEndTime = false, isGsensorEndTime = false;
        HashMap<String, GpsExtraData> extras = new HashMap<String, GpsExtraData>();
        HashMap<Long, GSensorData> gsensors = new HashMap<Long, GSensorData>();
        try {
            reader = new BufferedReader(new FileReader(log));
            String line = null;
            SimpleDateFormat gpsDateFormat = GpsPoint.getDateFormat();
            Pattern gsensorPattern = GSensorData.getPattern();
            GpsPoint v;
            GpsExtraData extraData;
            int trackIndex = 0;
            // A caller-supplied list is filled in place, so the caller also receives the parsed
            // track points.
            if (trackPointDatas == null)
                trackPointDatas = new ArrayList<TrackPointData>();
            while ((line = reader.readLine()) != null) {
                if (!isGpsEndTime && line.startsWith("")) {
                    v = new GpsPoint(line, gpsDateFormat);
                    if (!v.valid)
                        continue;
                    gpsPoints.add(v);
                } else if (!isGpsEndTime && line.startsWith("")) {
                    extraData = GpsExtraData.parse(line);
                    // The key is date, clock and serial joined as text; a duplicate key replaces
                    // the earlier record.
                    extras.put(extraData.date + extraData.clock
                            + extraData.serial, extraData);
                } else if (line.startsWith("$GPSENDTIME")) {
                    isGpsEndTime = true;
                } else if (!isGsensorEndTime && line.startsWith("$GSENSOR")) {
                    GSensorData gSensor = GSensorData.parse(gsensorPattern, line);
                    // Samples are keyed by exact time, so a later sample with the same time
                    // replaces the earlier one.
                    gsensors.put(gSensor.time, gSensor);
                } else if (line.startsWith("$GSENSORENDTIME")) {
                    isGsensorEndTime = true;
                } else {
                    TrackPointData trackPointData = null;
                    if(isOnlyGpsRoute){
                        trackPointData = TrackPointData.build(line);
                    }else{
                        trackPointData = TrackPointData.build(line, cameraDevice);
                    }
                    if (trackPointData != null)
                        trackPointDatas.add(trackPointData);
                }
            }
            // Extras are applied only when their key matches the point and the record is valid.
            boolean hasGpsExtras = !extras.isEmpty();
            for (GpsPoint point : gpsPoints) {
                if (hasGpsExtras) {
                    extraData = extras.get(point.date + point.clock + point.serial);
                    if (extraData != null && extraData.valid) {
                        point.applyExtra(extraData);
                    }
                }
                // remove makes each G-sensor sample attach to at most one point.
                point.gSensor = gsensors.remove(point.time);
                // trackIndex carries over between points, so both lists are taken to be in time
                // order: each remaining track point with a time at or before point.time goes to
                // this point. For points at 10 and 20 and track points at 5, 15 and 25, 5 goes to
                // the first point, 15 to the second, and 25 is left for the loop below.
                for (; trackIndex < trackPointDatas.size(); trackIndex++) {
                    TrackPointData trackPointData = trackPointDatas.get(trackIndex);
                    if (point.time < trackPointData.time)
                        break;
                    trackPointData.setGps(point);
                    if (point.points == null)
                        point.points = new ArrayList<TrackPointData>();
                    point.points.add(trackPointData);
                }
            }
            GpsPoint lastPoint = null;
            if (!gpsPoints.isEmpty())
                lastPoint = gpsPoints.get(gpsPoints.size() - 1);
            // Leftover track points later than every GPS point go to the last point; with no GPS
            // points, they stay only in the list.
            if (lastPoint != null) {
                for (int i = trackIndex; i < trackPointDatas.size(); i++) {
                    TrackPointData trackPointData = trackPointDatas.get(i);
                    trackPointData.setGps(lastPoint);
                    if (lastPoint.points == null)
                        lastPoint.points = new ArrayList<TrackPointData>();
                    lastPoint.points.add(trackPointData);
                }
            }
        } catch (IOException e) {
            VLog.e(TAG, e);
        } finally {
            IoUtils.closeSilently(reader);
        }
        return gpsPoints;
    }

    public static boolean isPointValid(GpsPoint pt1, GpsPoint pt2) {
        return isPointValid(pt1, pt2, 1);
    }

    /**
     * Returns true as soon as any measure differs by more than a threshold scaled by level: speed
     * by 3, altitude by 1, bearing by 1, G-sensor x or y by 30, distance by 300 metres, or time by
     * 30 seconds. A null or invalid point gives false. At level 1, speeds 10 and 14 differ by 4
     * and return true.
     */
    public static boolean isPointValid(GpsPoint pt1, GpsPoint pt2, int level) {
        if (null == pt1 || null == pt2)
            return false;
        if (!pt1.valid || !pt2.valid)
            return false;

        // 速度波动
        if (Math.abs(pt1.speed - pt2.speed) > level * 3) {
            return true;
        }
        // 高程波动
        if (pt1.altitude != 10000 && pt2.altitude != 10000) {
            if (Math.abs(pt1.altitude - pt2.altitude) > level * 1) {
                return true;
            }
        }
        // 航向波动
        if (Math.abs(pt1.bearing - pt2.bearing) > level * 1) {
            return true;
        }
        // 加速度波动
        if (pt1.gSensor != null && pt2.gSensor != null) {
            int acc = level * 30;
            if (Math.abs(pt1.gSensor.x - pt2.gSensor.x) > acc)
                return true;
            if (Math.abs(pt1.gSensor.y - pt2.gSensor.y) > acc)
                return true;
        }
        // 轨迹距离波动
        if (getDistance(pt1, pt2) > level * 300) {
            return true;
        }
        // 时间点距离
        if (Math.abs(pt1.time - pt2.time) > level * 30 * 1000)
            return true;

        return false;
    }

    public static Bitmap makeBitmapFromView(View view) {
        if (null == view)
            return null;
        Bitmap cropBitmap = null;
        // UNSPECIFIED specs let the view take its own desired size, and layout applies that size
        // before the cache is drawn.
        view.measure(View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(
                0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        view.setDrawingCacheEnabled(true);
        Bitmap bitmap = view.getDrawingCache();
        if (null != bitmap) {
            // The result is taken from the cache before the cache is turned off below.
            cropBitmap = Bitmap.createBitmap(bitmap);
        } else {
            return null;
        }
        view.setDrawingCacheEnabled(false);
        Log.v(TAG,
                "isRecycled" + cropBitmap.isRecycled() + ""
                        + +cropBitmap.getWidth() + "/" + cropBitmap.getHeight());
        return cropBitmap;
    }

    /**
     * Unlike the overload above, this does not measure or lay out the view; it captures the
     * current layout and scales it to dstWidth by dstHeight with filtering.
     */
    public static Bitmap makeBitmapFromView(View view, int dstWidth, int dstHeight, ViewCaptureOptions viewCaptureOptions) {
        if (null == view)
            return null;
        long lcTime = System.currentTimeMillis();

        view.setDrawingCacheEnabled(true);

        Bitmap newBitmap = null;
        try {
            view.buildDrawingCache();
            newBitmap = view.getDrawingCache();
            if (null == newBitmap) {
                Log.v("", "makeBitmapFromView null == newBitmap");
                view.setDrawingCacheEnabled(false);
                return null;
            }
        } catch (Exception e) {
            // viewCaptureOptions is consulted only on this path: the cache is turned off here only
            // when it is non-null.
            if (viewCaptureOptions != null) {
                view.setDrawingCacheEnabled(false);
            }
            return null;
        }

        Bitmap cropBitmap = Bitmap.createScaledBitmap(newBitmap, dstWidth, dstHeight, true);
        view.setDrawingCacheEnabled(false);

        Log.v(TAG, "makeBitmapFrom time=" + (System.currentTimeMillis() - lcTime) + " dstWidth:" + dstWidth + " dstHeight:" + dstHeight);

        Log.v(TAG, "makeBitmapFrom bitmap w/h:" + cropBitmap.getWidth() + "/" + cropBitmap.getHeight() + "view w/h:" + view.getWidth() + "/" + view.getHeight());
        return cropBitmap;
    }

    /**
     * Expects latitude and longitude strings in the same degree-minute form as
     * formatLocation(String, String); the sign is removed and written as a ref tag, and the digits
     * become rationals with 2 or 3 degree digits. A time of 0 or less is replaced by the current
     * time.
     */
    public static void writeGpsInfoToJpeg(Context context, String imgPath, GpsInfo gpsif) {
        if (gpsif == null || imgPath == null || imgPath.isEmpty() //
                || gpsif.latitude == null || gpsif.longitude == null) {
            return;
        }
        try {
            ExifInterface exif = new ExifInterface(imgPath);
            // A single H writes hours below 10 with one digit; the formatted text is split on its
            // space into the date tag and the time tag.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy:MM:dd H:mm:ss");
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            String latRef = gpsif.latitude.contains("-") ? "" : "";
            String lngRef = gpsif.longitude.contains("-") ? "" : "";
            String lat = convertGpsInfoToRationalLatLon(gpsif.latitude.replace("-", ""), 2);
            String lng = convertGpsInfoToRationalLatLon(gpsif.longitude.replace("-", ""), 3);
            String dateTimeString = dateFormat.format(gpsif.time > 0 ? gpsif.time : new Date().getTime());

            VLog.v(TAG, "gpsif.latitude=" + gpsif.latitude + ",gpsif.longitude=" + gpsif.longitude + ",timeStr=" + dateTimeString + "-->" + //
                    "latRef=" + latRef + ",lat=" + lat + "," + "lngRef=" + lngRef + ",latLong=" + lng);

            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latRef);
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, lngRef);
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, lat);
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, lng);
            exif.setAttribute(ExifInterface.TAG_GPS_DATESTAMP, dateTimeString.split(" ")[0]);
            exif.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP, dateTimeString.split(" ")[1]);
            // saveAttributes rewrites the file, and the scan then lets the media store see the new
            // tags.
            exif.saveAttributes();
            MediaScannerConnection.scanFile(context, new String[]{imgPath}, null, null);
        } catch (IOException e) {
            VLog.e(TAG, e);
        }
    }

    /**
     * Reads the four GPS tags and converts them back to degree-minute strings. The time comes from
     * coverDateTime, or from the file's last-modified time when that gives 0 or less. Returns null
     * when a tag is missing, on I/O error, or when GpsInfo.isValid rejects the result.
     */
    public static GpsInfo readGpsByJpegFile(String imgPath) {

        if (imgPath == null || imgPath.isEmpty()) {
            return null;
        }

        try {
            ExifInterface exif = new ExifInterface(imgPath);

            String lat = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE); // 维度
            String latRef = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF); // N/S
            String lng = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
            String lngRef = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
            long dateTimeLong = coverDateTime(exif);
            if (dateTimeLong <= 0) {
                File f = new File(imgPath);
                if (f.exists()) {
                    dateTimeLong = f.lastModified();
                }
            }
            VLog.v(TAG, "latRef=" + latRef + ",lat=" + lat + "," + "lngRef=" + lngRef + ",latLong=" + lng + ",dateTimeString=" + dateTimeLong + ":-->" + //
                    "" + ",lat=" + lat + ",lon=" + lng);

            if (lat == null || latRef == null || lng == null || lngRef == null) {
                return null;
            }

            lat = convertRationalLatLonToGpsInfo(lat, latRef, 2);
            lng = convertRationalLatLonToGpsInfo(lng, lngRef, 3);

            GpsInfo result = new GpsInfo(lat, lng, dateTimeLong);

            return result.isValid() ? result : null;
        } catch (IOException e) {
            VLog.e(TAG, e);
        }

        return null;
    }

    /**
     * Returns null whether or not a path is given; no file is read.
     */
    public static String[] readGpsByVideoFile(String videoPath) {

        if (videoPath == null || videoPath.isEmpty()) {
            return null;
        }

        return null;
    }
}
