/*
 * Models a horizontal scale. configure fills labels with coarse ticks every stepSize and numbers
 * with every integer from min to max. The view then reports tick x positions one at a time through
 * addPointForLabel or addPointForNumber. When the point count reaches the label or number count,
 * the tick matching currentText is found and the ScaleCallback gets centerX minus that tick's x.
 * For this to work, centerX and currentText must be set before the last point arrives. snapToPoint
 * and checkOverScroll map an x coordinate back to a tick index in numbers and update currentText
 * through selectNumber. A single points list serves both modes, and the count checks compare it
 * with whichever list is in use.
 */
package app.ruler;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ScaleRuler {

    //刻度标注集合
    public List<String> labels = new ArrayList<>();
    //刻度坐标点集合
    public List<Integer> points = new ArrayList<>();
    //刻度数值集合
    public List<Integer> numbers = new ArrayList<>();
    /**
     * Starting at -1 makes the first updateSectionIfChanged call with a non-negative index report
     * a change.
     */
    public int lastSection = -1;//最后一次所在的区间
    //刻度间隔值
    public int stepSize = 500;
    //(max - min) 按 stepSize / 5 划分的份数
    public int stepWidth;
    //中心坐标
    public int centerX;
    //中心点刻度文本
    public String currentText;
    /**
     * May be null; the add-point methods then skip the offset callback.
     */
    public ScaleCallback listener;

    public ScaleRuler(ScaleCallback listener) {
        this.listener = listener;
    }

    public int getCenterX() {
        return centerX;
    }

    public void setCenterX(final int centerX) {
        this.centerX = centerX;
    }

    public int getStepWidth() {
        return stepWidth;
    }

    public String getCurrentText() {
        return currentText;
    }

    public void setCurrentText(String currentText) {
        this.currentText = currentText;
    }

    /**
     * 初始化配置
     *
     * @param min  最小刻度值
     * @param max  最大刻度值
     * @param step 刻度间隔值，为 0 时保留原值
     */
    public void configure(int min, int max, int step) {
        // A zero step keeps the previous stepSize, initially 500.
        if (step != 0)
            this.stepSize = step;
        // Integer division: min 0, max 3000, step 500 gives 3000 / 100 = 30. A stepSize below 5
        // makes the divisor 0 and throws ArithmeticException.
        this.stepWidth = (max - min) / (this.stepSize / 5);

        // With 0, 3000, 500 this yields seven labels, "0" to "3000". If max is not reached by
        // whole steps, it gets no label. Lists are appended to and never cleared here.
        for (int time = min; time <= max; time += this.stepSize) {
            labels.add(String.valueOf(time));
        }

        // Every integer is kept, so 0 to 3000 gives 3001 entries. Each one needs its own reported
        // point before addPointForNumber fires.
        for (int time = min; time <= max; time++) {
            numbers.add(time);
        }
    }

    /**
     * 添加标注刻度的坐标点
     */
    public void addPointForLabel(int x) {
        points.add(x);
        // Fires only when the count becomes exactly equal. Points added after that produce no
        // callback.
        if (points.size() == labels.size() && listener != null) {
            // 用文本索引找坐标
            int labelIndex = labels.indexOf(currentText);
            if (labelIndex < 0) return;
            int currentX = points.get(labelIndex);
            if (currentX < 0) return;
            // With centerX 540 and the tick at 300, the offset is 240, meaning the tick lies left
            // of center.
            listener.onOffsetChanged(centerX - currentX);
        }
    }

    /**
     * 添加数值刻度的坐标点
     */
    public void addPointForNumber(int x) {
        points.add(x);
        Log.d("addPoint2", "mPoints.size()=" + points.size() + "  numbers.size()=" + numbers.size());
        if (points.size() == numbers.size() && listener != null) {
            // 用数字文本索引找坐标
            int index = numbers.indexOf(Integer.parseInt(currentText));
            Log.d("addPoint2", "numbers index=" + index + "  currentText=" + currentText);
            if (index < 0) return;
            int currentX = points.get(index);
            Log.d("addPoint2", "mPoints currentX=" + currentX + "   mCenterPointX=" + centerX);
            if (currentX < 0) return;
            listener.onOffsetChanged(centerX - currentX);
        }
    }

    /**
     * 记录当前所在区间（每 5 个刻度一个区间），区间改变时返回 true
     */
    public boolean updateSectionIfChanged(int index) {
        // Integer division groups indexes 0–4 into section 0 and 5–9 into section 1.
        int section = index / 5;
        if (lastSection != section) {
            lastSection = section;
            return true;
        }
        return false;
    }

    /**
     * 快速滑动归位后选中坐标点
     */
    public int snapToPoint(int x) {
        // Point index i is used directly as the index into numbers, so points must hold the fine
        // ticks in ascending x order. The result is the signed distance from x to the chosen tick.
        for (int i = 0; i < points.size(); i++) {
            int currentX = points.get(i);
            //0刻度前边直接还原到0刻度
            if (i == 0 && x < currentX) {
                selectNumber(0);
                return x - currentX;
            }
            //最后刻度后边直接还原到最后刻度
            if (i == points.size() - 1 && x > currentX) {
                selectNumber(numbers.size() - 1);
                return x - currentX;
            }
            // The last tick has no right neighbour, so there is no interval to test.
            if (i + 1 >= points.size()) continue;
            int nextX = points.get(i + 1);
            if (x > currentX && x <= nextX) {
                //超过两个刻度间的50%则跳到下一个刻度，否则还原到上一个刻度
                int confi = (nextX - currentX) / 2;
                if (x - currentX > confi) {
                    selectNumber(i + 1);
                    return x - nextX;
                } else {
                    selectNumber(i);
                    return x - currentX;
                }
            }
        }
        // Reached when points is empty or x lies exactly on the first tick. Nothing is selected in
        // that case.
        return 0;
    }

    public String getLabel(int index) {
        // An out-of-range index gives an empty string rather than an exception.
        return (index >= 0 && index < labels.size()) ? labels.get(index) : "";
    }

    /**
     * 根据获取的索引值，对应获取转换后的时间；数值不是 10 的整数倍时返回空串
     *
     * @param finalIndex 时间索引值
     * @return Time
     */
    public String formatTime(int finalIndex) {
        // 130 gives minute 2 and second 10, so "02:10". 50 gives "00:50". 135 is not a multiple of
        // 10 and returns "".
        if (finalIndex >= 0 && finalIndex < numbers.size() && numbers.get(finalIndex) % 10 == 0) {
            int minute = numbers.get(finalIndex) / 60;
            int second = numbers.get(finalIndex) % 60;
            if (minute == 0) {
                return String.format("00:%02d", second);
            } else {
                return String.format("%02d:%02d", minute, second);
            }
        } else {
            return "";
        }
    }

    /**
     * 选择粗略刻度值
     */
    public void selectLabel(int labelIndex) {
        // An out-of-range index leaves currentText unchanged.
        if (labelIndex >= 0 && labelIndex < labels.size()) {
            currentText = labels.get(labelIndex);
        }
    }

    /**
     * 清空中点数据
     */
    public void clearPoints() {
        // labels and numbers are kept, so positions can be reported again for the same scale.
        points.clear();
    }

    /**
     * 释放坐标点、标注和监听
     */
    public void release() {
        points.clear();
        labels.clear();
        // After this, points and labels are null, and any method using them throws
        // NullPointerException. numbers is left as is.
        points = null;
        labels = null;
        listener = null;
    }

    public void updateCurrentText(String text) {
        setCurrentText(text);
    }

    /**
     * 选择精细刻度
     */
    public void selectNumber(int numberIndex) {
        if (numberIndex >= 0 && numberIndex < numbers.size()) {
            currentText = String.valueOf(numbers.get(numberIndex));
        }
    }

    /**
     * True once every label has a reported position.
     */
    public boolean isLabelCountMatched() {
        return labels.size() == points.size();
    }

    /**
     * True once every fine tick has a reported position.
     */
    public boolean isNumberCountMatched() {
        return numbers.size() == points.size();
    }

    /**
     * 检查是否超过刻度边界
     *
     * @param x x坐标
     * @return 越过首个刻度超过 50 时为 -1，越过最后刻度超过 50 时为 1，否则为 0
     */
    public int checkOverScroll(int x) {
        // Only the first and last ticks matter. The end tick is selected even for a small
        // overshoot: with the first tick at 100, x = 60 selects index 0, but the 40-pixel gap is
        // not over 50, so 0 is returned.
        for (int i = 0; i < points.size(); i++) {
            int currentX = points.get(i);
            //0刻度前边，选中0刻度
            if (i == 0 && x < currentX) {
                selectNumber(0);
                Log.d("isOverScroll", "OverScroll x=" + x);
                if (currentX - x > 50) return -1;
            }
            //最后刻度后边，选中最后刻度
            else if (i == points.size() - 1 && x > currentX) {
                selectNumber(numbers.size() - 1);
                if (x - currentX > 50) return 1;
            }
        }
        return 0;
    }
}
