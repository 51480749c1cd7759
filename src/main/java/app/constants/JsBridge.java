/*
 * Lets JavaScript in a WebView read and write configuration, read app identity values, and request
 * game and UI actions. The config getters and setters pass straight through to the ConfigStore
 * singleton. Action requests are checked and turned into Handler messages: either an empty message
 * with a numeric code, or a GameMessage that wraps an AlbumInfo and optional GameParams. Every
 * method that sends a message returns without effect until setUIHandler has supplied a handler.
 */
package app.constants;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import app.util.DisplayUtil;

public class JsBridge implements AlbumSelectListener {
	private Context context;
	private ConfigStore config;
	private Handler handler;	
	
	public JsBridge(Context context) {
		this.context = context;
		handler = null;
		config = ConfigStore.getInstance();
	}
	
	/**
	 * The caller must have checked that handler is not null, because this method uses it directly.
	 */
	private void postMessage(int messageId, Object message) {
		Message msg = new Message();
		msg.what = messageId;
		msg.obj = message; 
		handler.sendMessage(msg);		
	}
	
	@JavascriptInterface
	public boolean cfg_get_bool(String key, boolean defvalue) {
		return config.getBool(key, defvalue);
	}
	
	@JavascriptInterface
	public int cfg_get_int(String key, int defvalue) {
		return config.getInt(key, defvalue);
	}

	@JavascriptInterface
	public long cfg_get_long(String key, long defvalue) {
		return config.getLong(key, defvalue);
	}
	
	@JavascriptInterface
	public String cfg_get_str(String key, String defvalue) {
		return config.getStr(key, defvalue);
	}
	
	@JavascriptInterface
	public void cfg_set_bool(String key, boolean value) {
		config.setBool(key, value);
	}

	@JavascriptInterface
	public void cfg_set_int(String key, int value) {
		config.setInt(key, value);
	}

	@JavascriptInterface
	public void cfg_set_long(String key, long value) {
		config.setLong(key, value);
	}

	@JavascriptInterface
	public void cfg_set_str(String key, String value) {
		config.setStr(key, value);
	}

	/**
	 * Sends message 9 with a kind-1 GameMessage whose album type is 2. It accepts only item_type
	 * of at least 1, kind 1 to 8 and group 0 to 2, and for group 2 it also needs width and height
	 * of at least 1. Any other input is dropped without notice.
	 */
	@JavascriptInterface
	public void challenge_master(String str_item_id, String str_item_name, int item_type, int kind, 
			int group, int width, int height, int is_gag, 
			int is_clip, int rotation, int show_cage) {
		if (handler == null) return;
		
		if (item_type < 1) return;
		if (kind <= 0 || kind >= 9) return;
		if (group <= -1 || group >= 3) return;
		if (group == 2) {
			if (width < 1 || height < 1) return;
		}
		
		GameParams params = new GameParams(kind, group, width, height, is_gag, is_clip, rotation, show_cage);
		AlbumInfo item = new AlbumInfo(str_item_id, str_item_name, item_type, 2, null);
		GameMessage message = new GameMessage();
		message.item = item;
		message.params = params;
		message.kind = 1;
		
		postMessage(9, message);
	}
	
	@JavascriptInterface
	public String get_device_id() {
		return DisplayUtil.deviceId;
	}
	
	@JavascriptInterface
	public String get_pkg_name() {
		return DisplayUtil.packageName;
	}
	
	/**
	 * get_platform and get_price always return the constant 0.
	 */
	@JavascriptInterface
	public int get_platform() {
		return 0;
	}
	
	@JavascriptInterface
	public int get_price() {
		return 0;
	}
	
	@JavascriptInterface
	public int get_ver_code() {
		return DisplayUtil.versionCode;
	}
	
	/**
	 * The empty-message codes are 11 for sign-in, 12 for sign-out, 7 for review, 19 for share, 82
	 * for show_iad and 81 for show_rad. show_iad and show_rad ignore their type argument.
	 */
	@JavascriptInterface
	public void on_signin() {
		if (handler == null) return;
		
		handler.sendEmptyMessage(11);
	}
	
	@JavascriptInterface
	public void on_signout() {
		if (handler == null) return;
		
		handler.sendEmptyMessage(12);
	}
	
	@JavascriptInterface
	public void review_game() {
		if (handler == null) return;
		
		handler.sendEmptyMessage(7);
	}
	
	@JavascriptInterface
	public void selected_album(String str_item_id, String str_item_name, int item_type) {
		if (handler == null) return;
		
		// The id and name must both be non-empty before the id is parsed.
		if (str_item_id == null || str_item_id.length() == 0) return;
		if (str_item_name == null || str_item_name.length() == 0) return;
		// A non-numeric id makes parseInt throw NumberFormatException, and nothing here catches
		// it, so it reaches the JavaScript call.
		int itemId = Integer.parseInt(str_item_id);
		if (itemId < -5) return;
		// Ids from -1 to -5 skip the item_type check. Non-negative ids need item_type above 0.
		if (itemId >= 0 && item_type <= 0) return;
		
		// ids from -1 to -5 select built-in filters instead of a regular album
		int type = 2;
		// For example, id -3 gives album type 3 and id -5 gives type 6. Any id of 0 or more keeps
		// type 2. The result goes out as message 4 with GameMessage kind 0.
		switch (itemId) {
		case -1:
			type = 0;
			break;
		case -2:
			type = 1;
			break;
		case -3:
			type = 3;
			break;
		case -4:
			type = 4;
			break;
		case -5:
			type = 6;
			break;
		default:
			break;
		}
		AlbumInfo item = new AlbumInfo(str_item_id, str_item_name, item_type, type, null);
		GameMessage message = new GameMessage();
		message.item = item;
		message.kind = 0;
		
		postMessage(4, message);
	}
	
	/**
	 * Needs kind 1 to 8 and a bottle size of at least 1x1. The group is fixed at 2, and
	 * package_name serves as both id and key with album type 5. It is posted as message 4 with
	 * kind 2, so the receiver tells it apart from selected_album by the kind code.
	 */
	@JavascriptInterface
	public void selected_bottle(String package_name, String bottle_name, int kind,
			int bottle_w, int bottle_h, int pii_req, int jigsaw_plc, int jigsaw_cnt, int jigsaw_pos) {
		if (handler == null) return;
		
		if (kind <= 0 || kind >= 9) return;
		if (bottle_w < 1 || bottle_h < 1) return;
		
		GameParams params = new GameParams(kind, 2, bottle_w, bottle_h, pii_req, jigsaw_plc, jigsaw_cnt, jigsaw_pos);
		AlbumInfo item = new AlbumInfo();
		item.id = package_name;
		item.key = package_name;
		item.name = bottle_name;
		item.type = 5;
		GameMessage message = new GameMessage();
		message.item = item;
		message.params = params;
		message.kind = 2;
		
		postMessage(4, message);
	}
	
	public void selected_external_gallery(AlbumInfo photo_info, int type) {
		if (handler == null) return;
		
		photo_info.type = 3;
		GameMessage message = new GameMessage();
		message.item = photo_info;
		message.kind = 0;
		message.value = type;
		
		postMessage(4, message);
	}
	
	public void setUIHandler(Handler uiHandler) {
		this.handler = uiHandler;
	}
	
	@JavascriptInterface
	public void share_game() {
		if (handler == null) return;
		
		handler.sendEmptyMessage(19);		
	}
	
	@JavascriptInterface
	public void show_iad(int type) {
		if (handler == null) return;
		
		handler.sendEmptyMessage(82);		
	}
	
	@JavascriptInterface
	public void show_rad(int type) {
		if (handler == null) return;
		
		handler.sendEmptyMessage(81);
	}
	
	@JavascriptInterface
	public void show_toast(String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
}
