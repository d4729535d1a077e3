/*
 * Lets the user move the overlay window by touch. ACTION_DOWN records where the finger and the
 * window start. ACTION_MOVE moves the window once the finger passes the touch slop. ACTION_UP
 * either treats the gesture as a click or snaps the window to the nearer side edge and saves its
 * side and height to preferences. The position fields carry state from one event to the next
 * within a gesture.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.LinearLayout;

/** Drags and places the call overlay from touch coordinates. */
public final class OverlayDragListener implements View.OnTouchListener {
	public final CallLookupSession controller;
	public final long sessionId;
	public final LinearLayout overlayView;
	public final WindowManager.LayoutParams layoutParams;
	public final int maxX;
	public final Point screenSize;
	public final SharedPreferences prefs;
	public final int touchSlop;

	public float downX;
	public float downY;
	public int startX;
	public int startY;
	public boolean dragged;

	public OverlayDragListener(CallLookupSession controller, Context context, long sessionId,
			LinearLayout overlayView, WindowManager.LayoutParams layoutParams,
			int maxX, Point screenSize, SharedPreferences prefs) {
		this.controller = controller;
		this.sessionId = sessionId;
		this.overlayView = overlayView;
		this.layoutParams = layoutParams;
		this.maxX = maxX;
		this.screenSize = screenSize;
		this.prefs = prefs;
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Events for an overlay that belongs to an old session, or that has been replaced, are not
		// consumed.
		if (sessionId != controller.sessionId || controller.overlayLayout != overlayView) {
			return false;
		}
		WindowManager.LayoutParams params = layoutParams;
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getRawX();
				downY = event.getRawY();
				startX = params.x;
				startY = params.y;
				dragged = false;
				// Returning true here is what makes the view deliver the rest of the gesture to
				// this listener.
				return true;
			case MotionEvent.ACTION_MOVE:
				float dx = event.getRawX() - downX;
				float dy = event.getRawY() - downY;
				// Once either axis exceeds the slop, dragged stays true until the next
				// ACTION_DOWN, so small jitter before that point leaves the window still.
				if (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
					dragged = true;
				}
				if (dragged) {
					// The new position is the start position plus the finger offset. It is clamped
					// to 0..maxX horizontally and to 0..(screen height minus overlay height)
					// vertically; if the overlay is taller than the screen, the max with 0 pins it
					// at the top.
					params.x = Math.max(0, Math.min(maxX, startX + (int) dx));
					params.y = Math.max(0, Math.min(
							screenSize.y - overlayView.getHeight(), startY + (int) dy));
					try {
						controller.windowManager.updateViewLayout(overlayView, params);
					} catch (RuntimeException ignored) {
					}
				}
				return true;
			case MotionEvent.ACTION_UP:
				if (!dragged) {
					view.performClick();
					return true;
				}
				// Snaps to whichever edge is nearer: with maxX 800, x 350 goes to 0 and x 420 goes
				// to 800.
				params.x = params.x < maxX / 2 ? 0 : maxX;
				try {
					controller.windowManager.updateViewLayout(overlayView, params);
				} catch (RuntimeException ignored) {
				}
				// Stores whether the overlay ended on the left and its y position under the keys
				// left and overlay_y; apply writes asynchronously.
				prefs.edit().putBoolean("left", params.x == 0)
						.putInt("overlay_y", params.y).apply();
				return true;
			case MotionEvent.ACTION_CANCEL:
				return true;
			default:
				return false;
		}
	}
}
