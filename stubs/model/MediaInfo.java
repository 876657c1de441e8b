/*
 * Stand-in for a piece of the JieLi DV SDK, which no registry serves (see README, "Stand-ins").
 * Only the members the project calls; written from those callers.
 */
package model;

/** A recorded file as the camera describes it when a recording finishes. */
public class MediaInfo {
    private int type;
    private int duration;
    private int height;
    private int width;
    private int rate;
    private String path;
    private String createTime;
    private String endTime;
    private int cameraType;
    private long size;

    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public int getDuration() { return duration; }
    public void setDuration(int duration) { this.duration = duration; }
    public int getHeight() { return height; }
    public void setHeight(int height) { this.height = height; }
    public int getWidth() { return width; }
    public void setWidth(int width) { this.width = width; }
    public int getRate() { return rate; }
    public void setRate(int rate) { this.rate = rate; }
    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }
    public String getCreateTime() { return createTime; }
    public void setCreateTime(String createTime) { this.createTime = createTime; }
    public String getEndTime() { return endTime; }
    public void setEndTime(String endTime) { this.endTime = endTime; }
    public int getCameraType() { return cameraType; }
    public void setCameraType(int cameraType) { this.cameraType = cameraType; }
    public long getSize() { return size; }
    public void setSize(long size) { this.size = size; }
}
