/*
 * Holds one request passed through a Handler: an album item, optional game parameters, a value and
 * a kind code.
 */
package app.constants;

public class GameMessage {
	public AlbumInfo item = null;
	public GameParams params = null;
	public int value = 1;
	public int kind = 0;	
	
	public GameMessage() {		
	}	
}
