/*
 * Handles button clicks in the activity's dialogs, chosen by kind: opening a permission guide,
 * skipping one, or applying a picked theme. For a guide, the permission index is also a bit
 * position in the activity's status flags and in guideAttempts. System pages and permission
 * requests use request code 710 plus the index. When nothing can be opened, onGuideResult is
 * called right away instead.
 */
package app.ui;

import android.Manifest;
import android.app.role.RoleManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import com.altenex.callguard.MainActivity;

// Dialog actions: kind 0 opens the system page for a permission, kind 1 marks it as skipped,
// any other kind applies the chosen theme.
public final class PermissionClickListener implements DialogInterface.OnClickListener
{
	public final int kind;
	public final MainActivity activity;
	public final int permissionIndex;

	public PermissionClickListener(MainActivity activity, int permissionIndex, int kind)
	{
		this.activity = activity;
		this.permissionIndex = permissionIndex;
		this.kind = kind;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		MainActivity instance = activity;
		int index = permissionIndex;
		switch (kind)
		{
		case 0:
			// Index 0: call screening role, 1: notifications, 2: overlay, otherwise phone state.
			instance.dialog = null;
			// If the permission's bit is already set in the status flags, nothing is opened and
			// only a refresh is scheduled; for example, index 2 tests value 4.
			if ((instance.permissionMask() & 1 << index) != 0)
				instance.scheduleRefresh();
			else
			{
				// This is recorded before any page is launched, including on the paths that call
				// onGuideResult directly.
				instance.pendingGuide = index;
				try
				{
					// Each branch uses request code 710 plus the index; for example, the overlay
					// page is started with 712.
					if (index == 0)
					{
						RoleManager roles = instance.getSystemService(RoleManager.class);
						// If there is no RoleManager or the role is unavailable, a message is
						// shown and the guide result is reported at once rather than launching
						// anything.
						if (roles == null || !roles.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING))
						{
							Toast.makeText(instance, AppUtils.localize(instance, "系统不支持来电筛查角色"), Toast.LENGTH_LONG).show();
							instance.onGuideResult(index);
						}
						else
							instance.startActivityForResult(roles.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING), 710 + index);
					}
					else if (index == 1)
					{
						// The runtime request is used only on API 33+ when the permission is not
						// granted and shouldRequestPermission allows it for the asked_notification
						// key; otherwise the app's notification settings open.
						if (Build.VERSION.SDK_INT >= 33
								&& instance.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
								&& instance.shouldRequestPermission(Manifest.permission.POST_NOTIFICATIONS, "asked_notification"))
							instance.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 710 + index);
						else
							instance.startActivityForResult(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
									.putExtra(Settings.EXTRA_APP_PACKAGE, instance.getPackageName()), 710 + index);
					}
					else if (index == 2)
						instance.startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
								Uri.parse("package:" + instance.getPackageName())), 710 + index);
					else if (instance.shouldRequestPermission(Manifest.permission.READ_PHONE_STATE, "asked_phone"))
						instance.requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 710 + index);
					else
						instance.startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
								Uri.parse("package:" + instance.getPackageName())), 710 + index);
				}
				catch (RuntimeException exception)
				{
					// Any runtime failure while starting a page, such as no activity to handle the
					// intent, shows a message and reports the result directly.
					Toast.makeText(instance, AppUtils.localize(instance, "无法打开授权页面，请从系统设置手动开启。"), Toast.LENGTH_LONG).show();
					instance.onGuideResult(index);
				}
			}
			break;
		case 1:
			instance.dialog = null;
			// Sets this permission's bit in guideAttempts; for example, index 3 sets value 8.
			instance.guideAttempts |= 1 << index;
			instance.scheduleRefresh();
			break;
		default:
			dialog.dismiss();
			// Here permissionIndex holds the current theme, so picking the same item only closes
			// the dialog; any other pick stores ui_theme and recreates the activity so the new
			// theme takes effect.
			if (which != index)
			{
				instance.prefs().edit().putInt("ui_theme", which).apply();
				instance.recreate();
			}
		}
	}
}
