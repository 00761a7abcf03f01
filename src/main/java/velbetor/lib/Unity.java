/*
 * Builds, shows and returns an AlertDialog in one call, then resizes its message text.
 */
package velbetor.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

public class Unity {
	/**
	 * Builds and shows an alert with one button per non-empty text. The message is shown at
	 * fontSize, a value for setTextSize.
	 */
	public static AlertDialog createAlertDialog(Context context, String title, String message, int fontSize,
			String positiveText, String negativeText, String neutralText,
			DialogInterface.OnClickListener positiveListener,
			DialogInterface.OnClickListener negativeListener,
			DialogInterface.OnClickListener neutralListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		// Each button is added only for non-null, non-empty text, so passing only positiveText
		// gives a one-button dialog.
		if (positiveText != null && positiveText.length() > 0) builder.setPositiveButton(positiveText, positiveListener);
		if (negativeText != null && negativeText.length() > 0) builder.setNegativeButton(negativeText, negativeListener);
		if (neutralText != null && neutralText.length() > 0) builder.setNeutralButton(neutralText, neutralListener);
		AlertDialog dialog = builder.create();
		// show() must come before the lookup: the dialog installs its content view when first
		// shown, so earlier the message view is not found and the null check leaves the default
		// size.
		dialog.show();
		TextView tvMessage = (TextView) dialog.findViewById(android.R.id.message);
		if (tvMessage != null) tvMessage.setTextSize(fontSize);
		return dialog;
	}
}
