/*
 * Groups one JSON array and two JSON objects in final fields so callers can pass them around
 * together as a single value.
 */
package app.ui;

import org.json.JSONArray;
import org.json.JSONObject;

public final class JsonBundle
{
	public final JSONArray history;
	public final JSONObject labels;
	public final JSONObject settings;

	public JsonBundle(JSONArray history, JSONObject labels, JSONObject settings)
	{
		this.history = history;
		this.labels = labels;
		this.settings = settings;
	}
}
