package lc;

/** One recognised label of a car-number (.ALG) page: its text and its box in video pixels. */
public class LabelBox {
    public String name;
    public int x;
    public int y;
    public int width;
    public int height;

    public LabelBox(String name, int x, int y, int width, int height) {
        this.name = name;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
