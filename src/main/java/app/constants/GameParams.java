package app.constants;

/**
 * The game type and difficulty that a level choice starts, with the expert menu's board settings.
 */
public class GameParams {
	public int levelId;
	public int difficulty;
	public int columns;
	public int rows;
	public int limit;
	public int flipIndex;
	public int hintMode;
	public int boardMode;

	public GameParams() {
	}

	/**
	 * With rows or columns at 0 or less, GameConfig.setup sizes the board from the difficulty
	 * instead. flipIndex becomes the rotation mode.
	 */
	public GameParams(int levelId, int difficulty, int columns, int rows, int limit, int flipIndex,
			int hintMode, int boardMode) {
		this.levelId = levelId;
		this.difficulty = difficulty;
		this.columns = columns;
		this.rows = rows;
		this.limit = limit;
		this.flipIndex = flipIndex;
		this.hintMode = hintMode;
		this.boardMode = boardMode;
	}
}
