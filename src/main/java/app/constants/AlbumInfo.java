package app.constants;

import com.melmetro.android.game.yopuzzle.ImageSearcher;

/**
 * One album to play. name keys its files, folders, saves and addresses; key is the title it came
 * with (a bottle's remote name), under which scores go; id is a bottle's remote name; type picks
 * the AlbumSource.
 */
public class AlbumInfo {
	public String name;
	public String key;
	public String id;
	public String size;
	public int count;
	public int type;
	public ImageSearcher searcher;

	public AlbumInfo() {
	}

	/**
	 * Leaves id and size unset; GameConfig.load sets both afterwards, and GameConfig.setup sets
	 * size from the board.
	 */
	public AlbumInfo(String name, String key, int count, int type, ImageSearcher searcher) {
		this.name = name;
		this.key = key;
		this.count = count;
		this.type = type;
		this.searcher = searcher;
	}
}
