/*
 * Gives every subclass the stored theme, screenshot blocking and an optional device-credential
 * gate, plus a few shared helpers. The gate state lives in static fields. onStart counts started
 * activities; when device_gate is on and the app is not unlocked, it hides the content and
 * launches the system credential prompt with request code 984. onActivityResult then unlocks or
 * closes the task, and onStop locks again once no activity is left started. awaitingCredential
 * stops onStart from launching a second prompt while the first is still showing.
 */
package app.ui;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.PersistableBundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

public abstract class BaseSecureActivity extends Activity
{
	// Started-activity count shared by all subclasses; the device-gate unlock is reset once the last
	// started activity stops outside a configuration change.
	public static int startedCount;
	/**
	 * Only a successful credential result sets this, and onStop clears it, so one unlock covers
	 * all activities until the started count drops to zero.
	 */
	public static boolean unlocked;

	/**
	 * Per instance: true from launching the prompt until result 984 arrives, so an onStart in
	 * between does not launch another prompt.
	 */
	public boolean awaitingCredential;

	@Override
	public final void attachBaseContext(Context base)
	{
		// Theme 0 follows the system; 1 forces light, 2 forces dark.
		int theme = base.getSharedPreferences("settings", MODE_PRIVATE).getInt("ui_theme", 0);
		// A stored value outside 0..2 falls back to following the system.
		if (theme < 0 || theme > 2) theme = 0;
		if (theme == 0)
		{
			super.attachBaseContext(base);
			return;
		}
		Configuration configuration = new Configuration(base.getResources().getConfiguration());
		// Only the night bits of uiMode are replaced; for example, theme 2 clears the night mask
		// and sets UI_MODE_NIGHT_YES, leaving the type bits as they were.
		configuration.uiMode = (configuration.uiMode & ~Configuration.UI_MODE_NIGHT_MASK)
				| (theme == 2 ? Configuration.UI_MODE_NIGHT_YES : Configuration.UI_MODE_NIGHT_NO);
		super.attachBaseContext(base.createConfigurationContext(configuration));
	}

	// Copies text to the clipboard, marked as sensitive.
	public final void copyText(String label, String value)
	{
		ClipData clip = ClipData.newPlainText(label, value);
		PersistableBundle extras = new PersistableBundle();
		// The sensitive extra lets the system hide the copied value in clipboard previews.
		extras.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
		clip.getDescription().setExtras(extras);
		boolean copied = false;
		try
		{
			ClipboardManager manager = getSystemService(ClipboardManager.class);
			if (manager != null)
			{
				manager.setPrimaryClip(clip);
				copied = true;
			}
		}
		catch (RuntimeException ignored)
		{
		}
		// On API 33+ the system shows its own copy confirmation, so the success toast appears only
		// on older versions; the failure toast appears on any version.
		if (copied && Build.VERSION.SDK_INT < 33)
			Toast.makeText(this, AppUtils.localize(this, "已复制"), Toast.LENGTH_SHORT).show();
		else if (!copied)
			Toast.makeText(this, AppUtils.localize(this, "无法复制，请重试"), Toast.LENGTH_SHORT).show();
	}

	// When list masking is on, shows only the first two and last three characters.
	public final String maskValue(String value)
	{
		if (!getSharedPreferences("settings", MODE_PRIVATE).getBoolean("mask_list", false))
			return value;
		int length = value.length();
		// Values under seven characters are fully hidden; for example, "0312345678" becomes "03
		// •••• 678".
		return length < 7 ? "••••" : value.substring(0, 2) + " •••• " + value.substring(length - 3);
	}

	public final int dpToPx(int dp)
	{
		// Rounds to the nearest pixel; for example, 8 dp at density 2.75 gives 22 px.
		return Math.round(dp * getResources().getDisplayMetrics().density);
	}

	// Blocks screenshots while private screen or the device gate is enabled.
	public final void applyPrivacyFlag()
	{
		SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
		if (prefs.getBoolean("private_screen", false)
				|| prefs.getBoolean("device_gate", false))
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		else
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
	}

	// Picks the Chinese, Japanese or English text for the current language.
	public final String pickLocalized(String zh, String ja, String en)
	{
		String language = AppUtils.getLanguageCode(this);
		return "zh".equals(language) ? zh : "ja".equals(language) ? ja : en;
	}

	@Override
	public void setContentView(View view)
	{
		super.setContentView(view);
		// On Android 15+ the root view is padded by system bar, cutout and IME insets.
		if (Build.VERSION.SDK_INT >= 35)
		{
			// The padding is read once, before any insets are added, so the listener always adds
			// insets to the layout's own padding.
			int padLeft = view.getPaddingLeft(), padTop = view.getPaddingTop();
			int padRight = view.getPaddingRight(), padBottom = view.getPaddingBottom();
			view.setOnApplyWindowInsetsListener(new PaddingInsetsListener(padLeft, padTop, padRight, padBottom));
			// Asks for a fresh insets pass so the padding applies without waiting for the next
			// change.
			view.requestApplyInsets();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Every other request code goes only to the super call.
		if (requestCode != 984) return;
		awaitingCredential = false;
		if (resultCode == RESULT_OK)
		{
			// The unlock is static, so activities started later in the same session skip the
			// prompt.
			unlocked = true;
			findViewById(android.R.id.content).setVisibility(View.VISIBLE);
		}
		else
			finishAffinity();
	}

	@Override
	public final void onStart()
	{
		super.onStart();
		// The count goes up before the gate check, so onStop's decrement stays balanced even when
		// the gate closes the task.
		startedCount++;
		applyPrivacyFlag();
		View content = findViewById(android.R.id.content);
		if (getSharedPreferences("settings", MODE_PRIVATE).getBoolean("device_gate", false)
				&& !unlocked)
		{
			content.setVisibility(View.INVISIBLE);
			if (!awaitingCredential)
			{
				KeyguardManager keyguard = getSystemService(KeyguardManager.class);
				Intent intent = null;
				// With no secure lock on the device the gate can never be passed, so it is
				// switched off and the privacy flag applied again instead of leaving the screen
				// hidden.
				if (keyguard != null && !keyguard.isDeviceSecure())
				{
					getSharedPreferences("settings", MODE_PRIVATE).edit().putBoolean("device_gate", false).apply();
					applyPrivacyFlag();
					content.setVisibility(View.VISIBLE);
					Toast.makeText(this, pickLocalized("设备锁已移除，应用验证已关闭", "画面ロックが解除されたため認証をオフにしました",
							"Device lock removed. App verification disabled."), Toast.LENGTH_LONG).show();
				}
				else
				{
					try
					{
						if (keyguard != null)
							intent = keyguard.createConfirmDeviceCredentialIntent("CallGuard Lite", null);
						// A null intent is turned into an exception so it takes the same
						// close-the-task path as a failed launch.
						if (intent == null)
							throw new IllegalStateException();
						awaitingCredential = true;
						startActivityForResult(intent, 984);
					}
					catch (RuntimeException exception)
					{
						// Without a working credential prompt the gated screens are closed.
						Toast.makeText(this, pickLocalized("系统验证不可用，请检查锁屏设置",
								"画面ロックを確認してください", "Device verification unavailable. Check screen lock."),
								Toast.LENGTH_LONG).show();
						finishAffinity();
					}
				}
			}
		}
		else
			content.setVisibility(View.VISIBLE);
	}

	@Override
	public final void onStop()
	{
		super.onStop();
		// The isChangingConfigurations check keeps the unlock across a rotation: the count briefly
		// drops to 0, but the activity restarts unlocked.
		if (--startedCount == 0 && !isChangingConfigurations())
			unlocked = false;
	}
}
