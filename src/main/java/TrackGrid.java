import java.util.Vector;

// The computer cars' grid: which of the 10x10 cells are free, and the search for a way to a goal cell.
public final class TrackGrid
{
	// true = free; one grid under the names its callers use
	public static boolean[][] cellFlags = new boolean[10][10];
	public static boolean[][] occupiedCells = cellFlags;
	public static Vector visited = new Vector();      // int[2] cells a search must not enter
	public static int expanded;                       // cells a search has looked at
	public static int[] target = new int[2];          // the goal chosen by Racer.chooseNextCell
	public static boolean lockTarget;
	public static int[] resultCell = new int[2];      // the goal, or the free cell nearest to it
	public static int[] resultDir = new int[2];       // the first cell of the way there
	public static int[] resultPrev = new int[2];      // the cell the car came from
	private static int[] stepRows = { -1, 1, 0, 0, -1, -1, 1, 1 };   // straight steps before diagonal ones
	private static int[] stepCols = { 0, 0, -1, 1, -1, 1, -1, 1 };
	private static int[] parent;
	private static int[] queue;

	public static void buildGrid()
	{
		parent = new int[100];
		queue = new int[100];
		GameWorld.clearFlags(cellFlags);
	}

	// a way toward TrackGrid.target
	public static boolean searchSimple(int row, int col, int prevRow, int prevCol, boolean ahead)
	{
		return searchWithPrev(row, col, prevRow, prevCol, target[0], target[1], ahead);
	}

	// breadth-first over free cells that are not visited; with ahead, the first step keeps
	// within 45 degrees of the way from the previous cell. False when no cell can be reached.
	public static boolean searchWithPrev(int row, int col, int prevRow, int prevCol, int targetRow, int targetCol, boolean ahead)
	{
		resultPrev[0] = prevRow;
		resultPrev[1] = prevCol;
		int wayRow = row - prevRow;
		int wayCol = col - prevCol;
		for (int i = 0; i < 100; i++)
			parent[i] = -1;
		int start = row * 10 + col;
		parent[start] = start;
		queue[0] = start;
		int head = 0;
		int tail = 1;
		int best = -1;
		int bestDistance = 1000;
		while (head < tail && bestDistance > 0)
		{
			int cell = queue[head++];
			expanded++;
			for (int step = 0; step < 8; step++)
			{
				int dr = stepRows[step];
				int dc = stepCols[step];
				int r = cell / 10 + dr;
				int c = cell % 10 + dc;
				if (r < 0 || r > 9 || c < 0 || c > 9 || parent[r * 10 + c] != -1
						|| !occupiedCells[r][c] || isVisited(r, c))
					continue;
				int dot = dr * wayRow + dc * wayCol;
				if (cell == start && ahead && (wayRow != 0 || wayCol != 0)
						&& (dot <= 0 || 2 * dot * dot < (dr * dr + dc * dc) * (wayRow * wayRow + wayCol * wayCol)))
					continue;
				parent[r * 10 + c] = cell;
				queue[tail++] = r * 10 + c;
				int distance = Math.max(Math.abs(r - targetRow), Math.abs(c - targetCol));
				if (distance < bestDistance)
				{
					bestDistance = distance;
					best = r * 10 + c;
				}
			}
		}
		if (best == -1)
			return false;
		resultCell[0] = best / 10;
		resultCell[1] = best % 10;
		while (parent[best] != start)
			best = parent[best];
		resultDir[0] = best / 10;
		resultDir[1] = best % 10;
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
