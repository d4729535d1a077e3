/*
 * Keeps a view's content clear of the system bars, display cutouts and the on-screen keyboard by
 * recomputing its padding on every insets dispatch.
 */
package app.ui;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

// Adds system bar, cutout and IME insets to the view's original padding.
public final class PaddingInsetsListener implements View.OnApplyWindowInsetsListener
{
	/**
	 * This is the padding from before any insets were added; adding insets to it, not to the
	 * current padding, stops them piling up on each dispatch.
	 */
	public final int padLeft;
	public final int padTop;
	public final int padRight;
	public final int padBottom;

	public PaddingInsetsListener(int padLeft, int padTop, int padRight, int padBottom)
	{
		this.padLeft = padLeft;
		this.padTop = padTop;
		this.padRight = padRight;
		this.padBottom = padBottom;
	}

	@Override
	public WindowInsets onApplyWindowInsets(View view, WindowInsets insets)
	{
		Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
				| WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
		view.setPadding(padLeft + bars.left, padTop + bars.top, padRight + bars.right, padBottom + bars.bottom);
		// The insets are returned unconsumed, so child views still receive them.
		return insets;
	}
}
