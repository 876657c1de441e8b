/*
 * Holds one point of a driving track (position, time, speed, elevation, a stored location string,
 * optional photo data and an acceleration or braking record) and carries it through Android
 * Parcel, Java serialization and Jackson JSON. setGps copies a GPS fix into the point, and sort
 * orders a list of points by time. parseCarPropertyData turns the comma-separated carPropertyData
 * text into a CarPropertyData, whose isValid judges the record and whose getDistanceStr formats
 * its distance. writeToParcel and CREATOR must list the fields in the same order.
 */
package com.bririrex.app.sdk.bz.paiyouq.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.location.model.CityInfo;
import com.bririrex.app.sdk.bz.gps.model.GpsPoint;
import com.bririrex.app.sdk.AppConfig;
import com.bririrex.app.sdk.utils.LengthUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 轨迹点对象
 */
public class TrackPointData implements Parcelable, Serializable, Cloneable {
    /**
     * Fixed so that serialized points stay readable while the field set stays compatible; changing
     * it makes points serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = -4573713605317713739L;
    private static final String TAG = "TrackPointData";

    /**行车轨迹->轨迹段落*/
    public static final int TYPE_START = 0;
    public static final int TYPE_END = 1;
    public static final int TYPE_PROPERTY = 2;
    public static final int TYPE_IMAGE= 3;
    public static final int TYPE_TURN= 4;
    public static final int TYPE_ACCELERATION= 5;
    public static final int TYPE_BRAKES= 6;

    /**vmaker某一次行车轨迹结束起始节点*/
    public static final int TYPE_GPS_FIRST = 7;
    public static final int TYPE_GPS_LAST = 8;

    /**
     * Defaults to -1 until assigned, and type defaults to TYPE_START.
     */
    public long id = -1;
    public int type = TYPE_START;
    //GPS类型
    public int gpsType = 0;
    /**纬度*/
    public double latitude;
    /**经度*/
    public double longitude;
    public long time;
    /**速度*/
    public int speed;
    /**高度*/
    public double elevation;
    /**
     * "////" is the default placeholder; getLocation treats it, like null, as no location and
     * returns an empty string.
     */
    public String location = "////";
    //行车轨迹发布的照片图片名
    public String imgName;
    public String imgRemotePath;
    public String averageColor;
    /**车辆属性数据<categoryNo>,<type>,<startTS>,<endTS>,<startSpeed>,<endSpeed>,<distance>*/
    public String carPropertyData;
    @JsonIgnore
    public String devBssid;


    /**
     * 获取vmaker type
     *
     * @param type 行车轨迹中的type
     */
    public static int getVMakerType(int type){
        // Returns the value unchanged, so track types and vmaker types share the same numbers.
        return type;
    }

    @JsonIgnore
    public String getLocation(boolean full) {
        String location = "";
        // A coordinate of exactly 0 counts as no fix, so the location text is not consulted even
        // when it is set.
        if (latitude == 0 || longitude == 0) {
            return location;
        }
        if (this.location == null || "////".equals(this.location)) {
            return location;
        }
        // The name comes from a CityInfo built from the stored string: full selects getFullName,
        // otherwise getShortName.
        CityInfo cityInfo = new CityInfo(this.location);
        if (full) {
            location = cityInfo.getFullName();
        } else {
            location = cityInfo.getShortName();
        }
        return location;
    }

    @JsonIgnore
    public boolean isPropertyValid(){
        // A record is valid only when the text parses and the parsed result passes
        // CarPropertyData.isValid; every rejection path in the parser returns null and so gives
        // false here.
        CarPropertyData data = parseCarPropertyData();
        return data != null && data.isValid();
    }

    @JsonIgnore
    public CarPropertyData parseCarPropertyData(){
        CarPropertyData data = new CarPropertyData();

        if (carPropertyData == null)
            return null;
        // Needs at least 7 comma-separated fields, in the order given in the field's comment;
        // extra fields are ignored.
        String []propertys = carPropertyData.split(",");
        if(propertys.length < 7)
            return null;

        // For acceleration ("U") the sub-type comes from the end speed at index 5, and for braking
        // ("D") from the start speed at index 4; speeds other than 60 or 100, and any other type
        // letter, return null. Example: "1,U,1000,9000,0,60,150" gives UP_TYPE with SUB_60_TYPE.
        if(propertys[1].equalsIgnoreCase("U")) {
            data.type = CarPropertyData.UP_TYPE;
            if("60".equalsIgnoreCase(propertys[5]))
                data.subType = CarPropertyData.SUB_60_TYPE;
            else if("100".equalsIgnoreCase(propertys[5]))
                data.subType = CarPropertyData.SUB_100_TYPE;
            else
                return null;
        }else if(propertys[1].equalsIgnoreCase("D")) {
            data.type = CarPropertyData.BRAKE_TYPE;
            if("60".equalsIgnoreCase(propertys[4]))
                data.subType = CarPropertyData.SUB_60_TYPE;
            else if("100".equalsIgnoreCase(propertys[4]))
                data.subType = CarPropertyData.SUB_100_TYPE;
            else
                return null;
        }else {
            return null;
        }

        // The timestamps are converted from milliseconds to seconds: the example gives
        // (9000-1000)/1000 = 8.0, propertyDes "0-60km/h" and distance 150. Non-numeric fields
        // throw NumberFormatException to the caller.
        data.duration = (Long.parseLong(propertys[3]) -Long.parseLong(propertys[2]))/1000.0f;
        data.propertyDes = propertys[4] +"-" +propertys[5] +"km/h";
        data.distance = Integer.parseInt(propertys[6]);

        return data;
    }

    /**
     * Parsed acceleration or braking record. type and subType reuse overlapping int values (0 is
     * both UP_TYPE and SUB_60_TYPE), so each must be read from its own field.
     */
    public static class CarPropertyData{
        //加速
        public static final int UP_TYPE = 0;
        //刹车
        public static final int BRAKE_TYPE = 1;

        public static final int SUB_60_TYPE = 0;
        public static final int SUB_100_TYPE = 1;

        public String propertyDes;
        public int type;
        public int subType;
        //单位秒
        public float duration=0;
        //单位米
        public int distance=0;

        public CarPropertyData(){}

        public CarPropertyData(int type,int subType,float duration){
            this.type = type;
            this.subType = subType;
            this.duration = duration;
        }

        /**
         * Gives one decimal digit in the large unit, or falls back to the small unit when the
         * distance is below one large unit.
         */
        public String getDistanceStr(){

            // In imperial mode the value from LengthUtils.getMeterOrFoot is truncated to int and
            // split by 5280: 7920 gives 1 with remainder 2640, and 2640*10/5280 = 5, so "1.5mile".
            // Below 5280 the text is StringUtils.getOnePointNum of the value followed by "ft".
            if(AppConfig.isImperialUnitSupported()&& AppConfig.isImperialUnit()){
                int dis = (int)LengthUtils.getMeterOrFoot(distance);
                int disK = dis/5280;
                int disB = dis%5280;

                // 一位小数的英里数
                return (disK!=0?disK:"")+(disK!=0?("."+disB*10/5280+"mile"):(StringUtils.getOnePointNum(dis)+"ft"));
            }else{
                // Metric splits by 1000: 1530 gives "1.5km", because 530/100 = 5 is truncated, not
                // rounded. Under 1000 the text is getOnePointNum of the metres followed by "m".
                int disK = distance/1000;
                int disB = distance%1000;

                return (disK!=0?disK:"")+(disK!=0?("."+disB/100+"km"):(StringUtils.getOnePointNum(distance)+"m"));
            }
        }

        /**
         * Acceleration is judged by duration (to 60 within 20 s, to 100 within 30 s) and braking
         * by distance (from 60 within 100 m, from 100 within 200 m); any other type or subType
         * stays false. The 8 s run to 60 in the example passes.
         */
        public boolean isValid(){
            boolean ret = false;
            if(this.type ==  UP_TYPE){
                if(subType == SUB_60_TYPE){
                    ret = duration<=20;
                }else if(subType == SUB_100_TYPE){
                    ret = duration <=30;
                }
            }else if(this.type == BRAKE_TYPE){
                if(subType == SUB_60_TYPE){
                    ret = distance<=100;
                }else if(subType == SUB_100_TYPE){
                    ret = distance <=200;
                }
            }

            return ret;
        }

        @Override
        public String toString() {
            return "CarPropertyData{" +
                    "propertyDes='" + propertyDes + '\'' +
                    ", type=" + type +
                    ", subType=" + subType +
                    ", duration=" + duration +
                    ", distance=" + distance +
                    "}\\n";
        }
    }

    /**
     * 构造函数,生成GPS点.
     */
    public TrackPointData(){
    }

    /**
     * 生成空的轨迹点,参数不使用.
     *
     * @return 生成后轨迹点
     */
    public static TrackPointData build(String pointJsonStr) {
        return new TrackPointData();
    }

    /**
     * 生成空的轨迹点,参数不使用.
     *
     * @return 生成后轨迹点
     */
    public static TrackPointData build(String pointJsonStr, CameraDevice dev) {

        return new TrackPointData();
    }

    /**
     * A null fix is ignored. time, type and location are never touched here, so callers must set
     * them separately.
     */
    public void setGps(GpsPoint gps) {
        if (gps == null) {
            return;
        }
        this.elevation= gps.altitude;
        this.gpsType = gps.gpsType;
        this.latitude = gps.getLatitude();
        this.longitude = gps.getLongitude();
        this.speed = gps.getSpeed();
    }

    /**
     * 对GPS点进行排序
     * @param gpsPoints
     * @param isOrderAsc 是否升序
     */
    public static void sort(List<TrackPointData> gpsPoints, final boolean isOrderAsc) {
        if (gpsPoints == null) {
            return;
        }

        // Only time is compared. Equal times return 0, and because Collections.sort is stable,
        // such points keep their existing relative order; isOrderAsc only flips the sign, giving
        // oldest first when true.
        Collections.sort(gpsPoints, new Comparator<TrackPointData>() {
            @Override
            public int compare(TrackPointData lhs, TrackPointData rhs) {
                int ret = 0;
                if (lhs.time > rhs.time) {
                    ret = isOrderAsc ? 1 : -1;
                } else if (lhs.time < rhs.time) {
                    ret = isOrderAsc ? -1 : 1;
                }
                return ret;
            }
        });
    }

    @Override
    public TrackPointData clone() {
        TrackPointData item = null;
        try {
            // super.clone makes a shallow copy, and every field is a primitive or a String, so the
            // copy shares only immutable values. If the call throws, the error is logged and this
            // same instance is returned.
            item = (TrackPointData)super.clone();
        } catch (Exception e) {
            VLog.e(TAG +".clone()", e);
        }

        if (item == null) {
            item = this;
        }
        return item;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the contract with CREATOR.createFromParcel; a new field has to be
        // added at the same position in both.
        dest.writeLong(id);
        dest.writeInt(type);
        dest.writeInt(gpsType);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeLong(time);
        dest.writeInt(speed);
        dest.writeDouble(elevation);
        dest.writeString(location);
        dest.writeString(imgName);
        dest.writeString(imgRemotePath);
        dest.writeString(averageColor);
        dest.writeString(carPropertyData);
        dest.writeString(devBssid);
        dest.writeString(originalFlag);
    }

    /**
     * Starts from a default-constructed point and reads the fields back in the order writeToParcel
     * wrote them.
     */
    public static final Creator<TrackPointData> CREATOR = new Creator<TrackPointData>() {
        @Override
        public TrackPointData createFromParcel(Parcel in) {
            TrackPointData item = new TrackPointData();
            item.id = in.readLong();
            item.type = in.readInt();
            item.gpsType = in.readInt();
            item.latitude = in.readDouble();
            item.longitude = in.readDouble();
            item.time = in.readLong();
            item.speed=in.readInt();
            item.elevation=in.readDouble();;
            item.location = in.readString();
            item.imgName = in.readString();
            item.imgRemotePath = in.readString();
            item.averageColor = in.readString();
            item.carPropertyData = in.readString();
            item.devBssid = in.readString();
            item.originalFlag = in.readString();
            return item;
        }

        @Override
        public TrackPointData[] newArray(int size) {
            return new TrackPointData[size];
        }
    };

    @JsonIgnore
    public String originalFlag;

    @Override
    public String toString() {
        // The doubled escape makes the text end in a literal backslash and n rather than a
        // newline; originalFlag is not included.
        return "TrackPointData{" +
                "id=" + id +
                ", type=" + type +
                ", gpsType=" + gpsType +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", time=" + time +
                ", speed=" + speed +
                ", elevation=" + elevation +
                ", location='" + location + '\'' +
                ", imgName='" + imgName + '\'' +
                ", imgRemotePath='" + imgRemotePath +
                "', averageColor='" + averageColor +"', carPropertyData='" +carPropertyData +
                "', devBssid='" + devBssid + '\'' +
                "}" + "\\n";

    }
}
