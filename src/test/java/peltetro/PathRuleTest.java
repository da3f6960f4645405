package peltetro;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The rule that the select-and-match job rests on: two tiles of one type are removed when a path of
 * empty cells with at most two turns joins them, and it may run outside the board. Blocking tiles
 * fill every cell that is not on the path being tried.
 */
public class PathRuleTest extends PhoneHarness {

    /**
     * True when the pick removed both tiles, leaving -1 in each cell.
     */
    private boolean joins(int x1, int y1, int x2, int y2, String... rows) throws Exception {
        layout(rows);
        pick(x1, y1, x2, y2);
        return game.grid[x1][y1] < 0 && game.grid[x2][y2] < 0;
    }

    @Test
    public void joinsAStraightPathAndPathsWithOneAndTwoTurns() throws Exception {
        start();
        newGame();
        // First a straight path across row 2, then one turn at (6,1), then two turns at (4,1) and
        // (4,3).
        assertEquals(true, joins(3, 2, 6, 2,
                "############", "############", "###a..a#####", "############", "############", "############"));
        assertEquals(true, joins(3, 1, 6, 3,
                "############", "###a...#####", "######.#####", "######a#####", "############", "############"));
        assertEquals(true, joins(2, 1, 6, 3,
                "############", "##a..#######", "####.#######", "####..a#####", "############", "############"));
    }

    @Test
    public void joinsAroundEachEdgeOfTheBoard() throws Exception {
        start();
        newGame();
        // Each pair joins through the row or column just outside the board, with two turns.
        assertEquals(true, joins(0, 1, 0, 4,
                "############", "a###########", "############", "############", "a###########", "############"));
        assertEquals(true, joins(11, 1, 11, 4,
                "############", "###########a", "############", "############", "###########a", "############"));
        assertEquals(true, joins(2, 0, 8, 0,
                "##a#####a###", "############", "############", "############", "############", "############"));
        assertEquals(true, joins(2, 5, 8, 5,
                "############", "############", "############", "############", "############", "##a#####a###"));
    }

    @Test
    public void keepsPairsWhosePathIsBlockedOrNeedsThreeTurns() throws Exception {
        start();
        newGame();
        // First a blocking tile at (4,2). Then the only empty path turns four times. Then the way
        // round the outside needs three turns.
        assertEquals(false, joins(3, 2, 6, 2,
                "############", "############", "###a#.a#####", "############", "############", "############"));
        assertEquals(false, joins(2, 1, 6, 3,
                "############", "##a.########", "###...######", "#####.a#####", "############", "############"));
        assertEquals(false, joins(0, 0, 1, 1,
                "a###########", "#a#.........", "............", "............", "............", "............"));
    }
}
