/*
 * Decides when the camera records and what kind of recording to make. Static helpers map a 4x4
 * zone cell under device rotation, test a weekly schedule with a minute window, pick the recording
 * type and set segment length. Each instance keeps the previous frame's sampled luma grid for
 * movement detection. The first call after construction or reset only fills that grid.
 */
package com.quadanex.camery;

final class CapturePolicy {
    static final String MOTION = "motion";
    static final String PERSON = "person";
    static final String CONTINUOUS = "continuous";
    static final int ALL_DAYS = 127;
    static final int ALL_ZONES = 0xffff;

    private static final int COLUMNS = 32;
    private static final int ROWS = 24;

    private final byte[] previous = new byte[COLUMNS * ROWS];
    private boolean primed;

    /**
     * Any rotation other than 90, 180 or 270 is treated as 0. Example: rotation 90, column 1, row
     * 2 gives (3-1)*4+2 = 10.
     */
    static int sensorCell(int column, int row, int rotation) {
        switch (rotation) {
            case 90:
                return (3 - column) * 4 + row;
            case 180:
                return (3 - row) * 4 + 3 - column;
            case 270:
                return column * 4 + 3 - row;
            default:
                return row * 4 + column;
        }
    }

    /**
     * Bit n of days enables weekday n, so ALL_DAYS sets all seven bits. Equal start and end mean
     * the whole day. With start 1320 and end 360, minute 120 is allowed if the previous weekday's
     * bit is set.
     */
    static boolean scheduled(int days, int start, int end, int weekday, int minute) {
        boolean allowed = (days & 1 << weekday) != 0;
        if (start == end) return allowed;
        if (start < end) return allowed && minute >= start && minute < end;
        // Window crosses midnight: the early part belongs to the previous day.
        int previous = (weekday + 6) % 7;
        return (allowed && minute >= start)
                || ((days & 1 << previous) != 0 && minute < end);
    }

    static String recordingKind(boolean continuous, String trigger, long triggeredAt, long now) {
        // A trigger counts only for motion or person and only within 3,200 ms; otherwise the
        // result is continuous recording or null.
        if (triggeredAt > 0 && now - triggeredAt < 3200L && (MOTION.equals(trigger) || PERSON.equals(trigger))) {
            return trigger;
        }
        return continuous ? CONTINUOUS : null;
    }

    static long segmentDuration(String type) {
        return CONTINUOUS.equals(type) ? 60_000L : 15_000L;
    }

    // Samples a 32x24 luma grid and counts cells in enabled 4x4 zones that changed since the last frame.
    boolean movement(byte[] frame, int width, int height, int zones, int sensitivity) {
        int changed = 0;
        for (int y = 0; y < ROWS; y++) {
            int row = (y * 2 + 1) * height / (ROWS * 2) * width;
            for (int x = 0; x < COLUMNS; x++) {
                int cell = y * COLUMNS + x;
                int luma = frame[row + (x * 2 + 1) * width / (COLUMNS * 2)] & 0xff;
                // Each of the 16 zones covers an 8x6 block of cells.
                int zone = (y * 4 / ROWS) * 4 + (x * 4 / COLUMNS);
                if ((zones & 1 << zone) != 0 && Math.abs(luma - (previous[cell] & 0xff)) > 24) {
                    changed++;
                }
                // Every cell's sample is stored, even in disabled zones, so re-enabling a zone
                // compares against fresh data.
                previous[cell] = (byte) luma;
            }
        }
        int total = Integer.bitCount(zones & ALL_ZONES);
        // More than sensitivity changed cells per 16 enabled zones count as movement. Example: 4
        // zones with sensitivity 8 need changed*16 > 32, so at least 3 cells.
        boolean movement = primed && total > 0 && changed * 16 > total * sensitivity;
        primed = true;
        return movement;
    }

    void reset() {
        primed = false;
    }
}
