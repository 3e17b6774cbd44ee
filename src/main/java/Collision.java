public final class Collision
{
    /**
     * Two boxes, each given by two opposite corners in any order, overlap.
     */
    public static boolean overlaps(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4)
    {
        // On each axis the boxes overlap when the larger low end is at most the smaller high end.
        // Because the test is <=, boxes that only touch on an edge count as overlapping.
        return Math.max(Math.min(x1, x2), Math.min(x3, x4)) <= Math.min(Math.max(x1, x2), Math.max(x3, x4))
                && Math.max(Math.min(y1, y2), Math.min(y3, y4)) <= Math.min(Math.max(y1, y2), Math.max(y3, y4));
    }

    /**
     * True when the straight line between two pixel points crosses a set cell of map; hit then
     * holds that point.
     */
    public static boolean lineBlocked(int[] hit, int x0, int y0, int x1, int y1, BackgroundLayer map)
    {
        // One sample per pixel along the longer axis. With steps + 1 samples both end points are
        // tested.
        int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
        for (int i = 0; i <= steps; ++i)
        {
            // The steps == 0 guard covers equal end points and avoids a division by zero. Integer
            // division truncates toward zero, so from 0 to 3 over 4 steps the samples are 0, 0, 1,
            // 2, 3.
            int x = steps == 0 ? x0 : x0 + (x1 - x0) * i / steps;
            int y = steps == 0 ? y0 : y0 + (y1 - y0) * i / steps;
            if (map.isSolidAt(x, y))
            {
                // hit must hold at least two entries. It is written only when a solid point is
                // found.
                hit[0] = x;
                hit[1] = y;
                return true;
            }
        }
        return false;
    }
}
