/*
 * Saves the checked radio button in shared preferences as a search template index.
 */
package app.ui;

import android.content.SharedPreferences;
import android.widget.RadioGroup;

// Radio ids 3100..3102 map to search templates 0..2; other ids are ignored.
public final class SearchTemplateListener implements RadioGroup.OnCheckedChangeListener
{
	public final SharedPreferences prefs;

	public SearchTemplateListener(SharedPreferences prefs)
	{
		this.prefs = prefs;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId)
	{
		// Subtracting the first id gives the index; for example, id 3101 stores 1, and id 3099
		// stores nothing.
		if (checkedId >= 3100 && checkedId <= 3102)
			prefs.edit().putInt("search_template", checkedId - 3100).apply();
	}
}
