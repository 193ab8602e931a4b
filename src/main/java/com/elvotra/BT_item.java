/*
 * A configuration entry: id, nickname, type and the full JSON object behind them. All start empty,
 * so the getters return null only if a setter was given null.
 */
package com.elvotra;

import org.json.JSONObject;

/**
 * One item of the configuration: a screen, a theme, a menu row or a downloaded entry.
 */
public class BT_item {
	private static int itemCount = 0;
	private String itemId = "";
	private String itemNickname = "";
	private String itemType = "";
	private JSONObject jsonObject = new JSONObject();
	/**
	 * Each new item takes the next value of a static counter, so itemIndex follows creation order
	 * across all items: the first three items made get 0, 1 and 2.
	 */
	private int itemIndex = itemCount++;

	public String getItemId() { return itemId; }
	public void setItemId(String itemId) { this.itemId = itemId; }
	public String getItemNickname() { return itemNickname; }
	public void setItemNickname(String itemNickname) { this.itemNickname = itemNickname; }
	public String getItemType() { return itemType; }
	public void setItemType(String itemType) { this.itemType = itemType; }
	public JSONObject getJsonObject() { return jsonObject; }
	public void setJsonObject(JSONObject jsonObject) { this.jsonObject = jsonObject; }
	public int getItemIndex() { return itemIndex; }
}
