/*
 * A TextView subclass that adds no behavior of its own.
 */
package app.ui;

import android.content.Context;
import android.widget.TextView;

public final class StyledTextView extends TextView {
	public StyledTextView(Context context) {
		super(context);
	}
}
