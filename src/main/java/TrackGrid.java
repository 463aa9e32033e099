import java.util.Vector;

// The computer cars' grid: which of the 10x10 cells are free, and the search for a way to a goal cell.
public final class TrackGrid
{
	// true = free
	public static boolean[][] cellFlags = new boolean[10][10];
	public static Vector visited = new Vector();      // int[2] cells a search must not enter
	public static int expanded;                       // cells a search has looked at
	public static int[] target = new int[2];          // the goal chosen by Racer.chooseNextCell
	public static boolean lockTarget;
	public static int[] resultCell = new int[2];      // the goal, or the free cell nearest to it
	public static int[] resultDir = new int[2];       // the first cell of the way there
	public static int[] resultPrev = new int[2];      // the cell the car came from
	// the eight headings, each 45 degrees on from the one before
	private static int[] stepRows = { -1, -1, 0, 1, 1, 1, 0, -1 };
	private static int[] stepCols = { 0, 1, 1, 1, 0, -1, -1, -1 };
	/**
	 * state = (row * 10 + col) * 8 + heading; row 3, col 4, heading 2 is 274, and 274 / 80 = 3,
	 * 274 / 8 % 10 = 4
	 */
	private static int[] parent;      // by cell * 8 + heading
	private static int[] queue;

	public static void buildGrid()
	{
		// the search reads these arrays, so buildGrid must run before it
		parent = new int[800];
		queue = new int[800];
		GameWorld.clearFlags(cellFlags);
	}

	// a way toward TrackGrid.target
	public static boolean searchSimple(int row, int col, int prevRow, int prevCol, boolean ahead)
	{
		return searchWithPrev(row, col, prevRow, prevCol, target[0], target[1], ahead);
	}

	// breadth-first over free cells that are not visited, as a car drives: with ahead, each step
	// keeps within 45 degrees of the one before, the first of the way from the previous cell.
	// False when no cell can be reached.
	public static boolean searchWithPrev(int row, int col, int prevRow, int prevCol, int targetRow, int targetCol, boolean ahead)
	{
		resultPrev[0] = prevRow;
		resultPrev[1] = prevCol;
		for (int i = 0; i < 800; i++)
			parent[i] = -1;
		int start = row * 10 + col;
		int tail = 0;
		// the way in is known when the previous cell is a neighbour
		boolean known = ahead && Math.max(Math.abs(row - prevRow), Math.abs(col - prevCol)) == 1;
		for (int heading = 0; heading < 8; heading++)
		{
			if (!known || (stepRows[heading] == row - prevRow && stepCols[heading] == col - prevCol))
			{
				// start states are their own parent; the walk back stops at them
				parent[start * 8 + heading] = start * 8 + heading;
				queue[tail++] = start * 8 + heading;
			}
		}
		int head = 0;
		int best = -1;
		int bestDistance = 1000;
		// ends when the queue is empty or the goal cell is reached
		while (head < tail && bestDistance > 0)
		{
			int state = queue[head++];
			// never reset here, so it counts over every search
			expanded++;
			// straight on first, then 45 degrees either way, the rest only without ahead
			for (int turn = 0; turn < (ahead ? 3 : 8); turn++)
			{
				// offsets 0, -1, +1, -2, +2, -3, +3, -4 by turn; + 8 keeps the sum from going
				// negative before % 8
				int heading = (state % 8 + (turn + 1) / 2 * (turn % 2 == 0 ? 1 : -1) + 8) % 8;
				int r = state / 80 + stepRows[heading];
				int c = state / 8 % 10 + stepCols[heading];
				int next = (r * 10 + c) * 8 + heading;
				// one parent for each (cell, heading), so a cell can still be entered from other
				// headings; the start cell never
				if (r < 0 || r > 9 || c < 0 || c > 9 || r * 10 + c == start || parent[next] != -1 || !cellFlags[r][c] || isVisited(r, c))
					continue;
				parent[next] = state;
				queue[tail++] = next;
				// moves to the goal with diagonal steps: the larger of the row and column gaps
				int distance = Math.max(Math.abs(r - targetRow), Math.abs(c - targetCol));
				if (distance < bestDistance)
				{
					bestDistance = distance;
					best = next;
				}
			}
		}
		if (best == -1)
			return false;
		resultCell[0] = best / 80;
		resultCell[1] = best / 8 % 10;
		// back up to the state whose parent is a start state, the first step of the way
		while (parent[best] / 8 != start)
			best = parent[best];
		resultDir[0] = best / 80;
		resultDir[1] = best / 8 % 10;
		return true;
	}

	private static boolean isVisited(int row, int col)
	{
		for (int i = 0; i < visited.size(); i++)
		{
			int[] cell = (int[])visited.elementAt(i);
			if (cell[0] == row && cell[1] == col)
				return true;
		}
		return false;
	}
}
