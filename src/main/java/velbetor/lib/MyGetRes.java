package velbetor.lib;

import android.content.Context;

/**
 * Looks resources of the calling app up by type and name.
 */
public class MyGetRes {
	/**
	 * Returns the resource id, or 0 when the app has no such resource.
	 */
	public static int GetResIdBy(Context context, String type, String name) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static String GetResStringByName(Context context, String name) {
		return context.getResources().getString(GetResIdBy(context, "string", name));
	}
}
