/**
 * A cell of Unit's path grid: cost from the start, estimate to the goal and the cell it came from.
 */
public final class PathNode
{
    public int cost;
    public int heuristic;
    public int[] parent = new int[2];

    /**
     * Total score used to order cells: cost so far plus the estimate to the goal.
     */
    public final int total()
    {
        return cost + heuristic;
    }
}
