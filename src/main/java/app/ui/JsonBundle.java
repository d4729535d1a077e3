/*
 * Groups one JSON array and two JSON objects in final fields so callers can pass them around
 * together as a single value.
 */
package app.ui;

import org.json.JSONArray;
import org.json.JSONObject;

public final class JsonBundle
{
	public final JSONArray items;
	public final JSONObject meta;
	public final JSONObject extra;

	public JsonBundle(JSONArray items, JSONObject meta, JSONObject extra)
	{
		this.items = items;
		this.meta = meta;
		this.extra = extra;
	}
}
