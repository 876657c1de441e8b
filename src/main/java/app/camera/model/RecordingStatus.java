package app.camera.model;

import app.camera.core.CaseMode;

/**
 * The camera's work state as a strategy reports it: mode, recording flag and time, SD card
 * readiness and session. Java, so that callers may read {@code isRecording} as a property or call
 * {@code isRecording()}.
 */
public class RecordingStatus {
    private CaseMode mode = CaseMode.CASE_MODE_NONE;
    private boolean recording;
    private int recordTime = -1;
    private boolean sdReady;
    private String userName = "";
    private int code;
    private String sessionId = "";
    private boolean multiCam;

    public RecordingStatus() {
    }

    /** MStar form: mode, recording, record time, initialized (card ready), user name, code, session. */
    public RecordingStatus(CaseMode mode, boolean recording, int recordTime, boolean sdReady,
                           String userName, int code, String sessionId) {
        this.mode = mode;
        this.recording = recording;
        this.recordTime = recordTime;
        this.sdReady = sdReady;
        this.userName = userName;
        this.code = code;
        this.sessionId = sessionId;
    }

    /** YiZhi form: mode, recording, duration, SD ready, resolution label, resolution, session, multi-camera. */
    public RecordingStatus(CaseMode mode, boolean recording, int recordTime, boolean sdReady,
                           String resolutionLabel, int resolution, String sessionId, boolean multiCam) {
        this(mode, recording, recordTime, sdReady, resolutionLabel, resolution, sessionId);
        this.multiCam = multiCam;
    }

    public CaseMode getMode() { return mode; }
    public boolean isRecording() { return recording; }
    public boolean getRecording() { return recording; }
    public int getRecordTime() { return recordTime; }
    public boolean getSdReady() { return sdReady; }
    public String getUserName() { return userName; }
    public int getCode() { return code; }
    public String getSessionId() { return sessionId; }
    public boolean getMultiCam() { return multiCam; }

    @Override
    public String toString() {
        return "RecordingStatus(mode=" + mode + ", recording=" + recording + ", recordTime=" + recordTime
                + ", sdReady=" + sdReady + ", sessionId=" + sessionId + ")";
    }
}
