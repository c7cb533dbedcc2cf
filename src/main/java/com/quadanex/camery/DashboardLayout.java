/*
 * Computes dashboard grid columns, cameras per page, the first index of a page and a capped retry
 * delay.
 */
package com.quadanex.camery;

/** Dashboard density and paging limits. */
final class DashboardLayout {
    private DashboardLayout() {
    }

    static int columns(int screenWidth, float fontScale, int cameraCount) {
        int cellWidth = Math.round(Math.max(1f, fontScale) * 150f);
        // Width 1000 at font scale 1 gives 1010/160 = 6, capped to 4 and to the camera count.
        return Math.max(1, Math.min(Math.min(cameraCount, 4), (Math.max(0, screenWidth) + 10) / (cellWidth + 10)));
    }

    static int pageSize(boolean compact, int columns, int screenHeight) {
        return compact ? columns * (screenHeight < 420 ? 1 : 2) : 8;
    }

    static int first(int requestedIndex, int cameraCount, int pageSize) {
        if (cameraCount <= 0) return 0;
        return Math.max(0, Math.min(requestedIndex, cameraCount - 1)) / pageSize * pageSize;
    }

    static long retryDelay(int attemptNumber) {
        // Attempts 1 to 5 give 2, 4, 8, 16 and then 30 s, since 32 s is capped.
        return Math.min(30_000L, 2_000L << Math.min(4, Math.max(0, attemptNumber - 1)));
    }
}
