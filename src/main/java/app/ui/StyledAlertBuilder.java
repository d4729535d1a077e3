/*
 * Builds AlertDialogs with a rounded, inset background in the styler's page and stroke colors,
 * then posts a LayoutUpdater to the dialog's decor view once the window exists.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.view.Window;

/** AlertDialog builder that applies the app's dialog styling when the dialog is created. */
public final class StyledAlertBuilder extends AlertDialog.Builder {
	public final DialogStyler styler;

	public StyledAlertBuilder(Context context, int themeResId, DialogStyler styler) {
		super(context, themeResId);
		this.styler = styler;
	}

	@Override
	public AlertDialog create() {
		AlertDialog dialog = super.create();
		Window window = dialog.getWindow();
		// Without a window there is nothing to style, so the plain dialog is returned.
		if (window == null) {
			return dialog;
		}
		// adjustSize yields a dp value that createBackground converts to pixels, so the corner is
		// 22 dp unless the shape setting overrides it.
		int radius = styler.adjustSize(22);
		GradientDrawable background = styler.createBackground(styler.pageColor, radius, styler.strokeColor);
		int inset = styler.dp(8);
		window.setBackgroundDrawable(new InsetDrawable(background, inset));
		// Posting defers the kind 13 ActivityTask to a later turn of the UI thread's message queue instead of
		// running it inside create.
		window.getDecorView().post(new ActivityTask(dialog, styler, 13));
		return dialog;
	}
}
