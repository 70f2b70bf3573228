package lecho.lib.hellocharts.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the pole line of the customised hellocharts build the app was written against;
 * the served hellocharts-library 1.5.8 has no such class. It is a chart line held by the
 * LineChartData: a vertical line at sample index, spanning 0 dB to the largest value a
 * trace sample can hold (16 bits of dB x 1000).
 */
public class PoleLine extends Line {
    private static final float TOP = 65.535f;

    /** Sample index the pole stands at. */
    public int index;

    public PoleLine() {
        List<PointValue> values = new ArrayList<>();
        values.add(new PointValue(0, 0));
        values.add(new PointValue(0, TOP));
        setValues(values);
        setHasPoints(false);
    }

    /** Puts the pole at sample index. */
    public void moveTo(int index) {
        this.index = index;
        for (PointValue value : getValues()) {
            value.set(index, value.getY());
        }
    }

    /** Moves the pole by step samples. */
    public void moveBy(int step) {
        moveTo(index + step);
    }
}
