package lecho.lib.hellocharts.f;

import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.PointValue;

/**
 * Stand-in for the pole line of the customised hellocharts build the app was written against;
 * the served hellocharts-library 1.5.8 has no such class. It is a chart line held by the
 * LineChartData: a vertical line at sample index b, spanning 0 dB to the largest value a
 * trace sample can hold (16 bits of dB x 1000).
 */
public class h extends Line {
    private static final float TOP = 65.535f;

    /** Sample index the pole stands at. */
    public int b;

    public h() {
        List<PointValue> values = new ArrayList<>();
        values.add(new PointValue(0, 0));
        values.add(new PointValue(0, TOP));
        setValues(values);
        setHasPoints(false);
    }

    /** Shows or hides the pole. */
    public void h(boolean visible) {
        setHasLines(visible);
    }

    public void a(int color) {
        setColor(color);
    }

    public void b(int width) {
        setStrokeWidth(width);
    }

    /** Puts the pole at sample index. */
    public void d(int index) {
        b = index;
        for (PointValue value : getValues()) {
            value.set(index, value.getY());
        }
    }

    /** Moves the pole by step samples. */
    public void c(int step) {
        d(b + step);
    }
}
