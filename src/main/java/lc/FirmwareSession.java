package lc;

import java.util.ArrayList;
import java.util.List;

/** One page (video frame) of a car-number (.ALG) file: its number and the label boxes on it. */
public class FirmwareSession {
    public int page;
    public int count;
    public final List<LabelBox> boxes = new ArrayList<>();

    public FirmwareSession(int page, int count) {
        this.page = page;
        this.count = count;
    }

    /** Drops the page's boxes, so nothing is drawn for it. */
    public void clear() {
        boxes.clear();
        count = 0;
    }
}
