package com.obnomex.pdf.interactive;

import java.util.List;

/**
 * One step of the object detection on a page image (see InteractiveObjectFactory.detectObjects).
 */
public interface InteractiveObjectDetector {

    /**
     * @param data     gray page image, [y][x] with values 0 (black) .. 255 (white)
     * @param detected the objects found by the detectors before this one
     * @return the objects found so far; this list replaces the given one
     */
    List<InteractiveObject> detectObjects(int[][] data, List<InteractiveObject> detected);
}
