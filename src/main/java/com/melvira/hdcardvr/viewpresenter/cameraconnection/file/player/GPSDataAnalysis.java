/*
 * Turns NMEA text into a list of coordinate pairs. analysisGPS splits the text into CRLF-separated
 * records and keeps the valid ones. transformGPS then converts their packed degree-minute fields
 * into signed decimal degrees.
 */
package com.melvira.hdcardvr.viewpresenter.cameraconnection.file.player;

import android.util.Log;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

public class GPSDataAnalysis {
    private final static String TAG = "GPSDataAnalysis";
    private ArrayList<GPSData> GPSDataList;

    public GPSDataAnalysis(){
    }

    /**
     * Input is degrees and minutes packed together. For 3150.7500, loc_tmp is 31 and the minutes
     * 50.75 / 60 add 0.845833, giving 31.845833 after rounding to six places. A non-numeric field
     * throws NumberFormatException.
     */
    public double transformGPS(String data){
        double loc = Double.parseDouble(data);
        int loc_tmp = (int)(loc / 100);
        double loc_result = loc_tmp + (loc - loc_tmp * 100) / 60;
        // Locale.US keeps the decimal separator a dot, so the formatted text parses back.
        DecimalFormat df = new DecimalFormat("#.000000", new DecimalFormatSymbols(Locale.US));
        loc_result = Double.parseDouble(df.format(loc_result));
        return loc_result;
    }

    public synchronized ArrayList<GPSData> analysisGPS(String string_data){
        GPSDataList = new ArrayList<>();
        String[] string_point = string_data.split("\r\n");
        for (String point:string_point){
            Log.i(TAG, "analysisGPS: " + point);
            String[] elements = point.split(",");
            // Field 2 must be A. Fields 3 and 4 give the first value and its hemisphere, fields 5
            // and 6 the second. String.split drops trailing empty fields, hence the separate
            // length check before field 6.
            if (elements.length > 5 && elements[2].equals("A")){
                double weidu = transformGPS(elements[3]);
                double jingdu = transformGPS(elements[5]);
                if ("S".equals(elements[4])) weidu = -weidu;
                if (elements.length > 6 && "W".equals(elements[6])) jingdu = -jingdu;
                GPSData gpsData = new GPSData(weidu, jingdu);
                GPSDataList.add(gpsData);
            }
        }
        return GPSDataList;
    }

    public class GPSData {
        double weidu;
        double jingdu;

        public GPSData(double weidu, double jingdu) {
            this.weidu = weidu;
            this.jingdu = jingdu;
        }

        public double getWeidu() {
            return weidu;
        }

        public void setWeidu(double weidu) {
            this.weidu = weidu;
        }

        public double getJingdu() {
            return jingdu;
        }

        public void setJingdu(double jingdu) {
            this.jingdu = jingdu;
        }
    }
}
