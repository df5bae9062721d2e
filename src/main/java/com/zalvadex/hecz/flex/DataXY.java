/*
 * Loads (x, y) points from text and evaluates them as a broken line; getY and getLastX read the
 * list that open last filled, and both give 0 while it is empty.
 */
package com.zalvadex.hecz.flex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A stimulation program: points of x = time in s and y = stimulation frequency in Hz, read as
 * plain text, one point "x y" a line, in increasing x.
 */
public class DataXY {

    private final List<double[]> points = new ArrayList<>();

    public void open(InputStream in) throws IOException {
        // Cleared first, so open replaces the program; a line that fails to parse throws and
        // leaves the points read before it.
        points.clear();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.US_ASCII))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) continue;
                String[] xy = line.split("\\s+");
                points.add(new double[]{Double.parseDouble(xy[0]), Double.parseDouble(xy[1])});
            }
        }
    }

    /** y at x, linear between points and held flat before the first and after the last. */
    public double getY(double x) {
        if (points.isEmpty()) return 0;
        double[] previous = points.get(0);
        if (x <= previous[0]) return previous[1];
        for (double[] point : points) {
            if (x <= point[0]) {
                // Here previous[0] < x <= point[0], so the divisor is never zero; e.g. points (0,
                // 10) and (2, 4) at x = 1 give 10 + (4 - 10) * 1 / 2 = 7.
                return previous[1] + (point[1] - previous[1]) * (x - previous[0]) / (point[0] - previous[0]);
            }
            previous = point;
        }
        return previous[1];
    }

    public double getLastX() {
        return points.isEmpty() ? 0 : points.get(points.size() - 1)[0];
    }
}
