package app.constants;

/**
 * Receives a chosen album, from the page's script or from the native album grid.
 */
public interface AlbumSelectListener {
	void selected_album(String str_item_id, String str_item_name, int item_type);
}
