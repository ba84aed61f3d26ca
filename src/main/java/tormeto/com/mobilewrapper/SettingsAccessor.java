/*
 * Thin wrapper that reads string, string-array and boolean resources through the held Context.
 */
package tormeto.com.mobilewrapper;

import android.content.Context;

@SuppressWarnings("ConstantConditions")
class SettingsAccessor {
	private final Context context;
	public SettingsAccessor(Context context) {
		this.context=context;
	}
	/**
	 * Lookups use the context's current Resources, so an unknown id throws
	 * Resources.NotFoundException.
	 */
	public String getString(int resource_id) {
		return context.getResources().getString(resource_id);
	}
	public String[] getStringsArray(int resource_id) {
		return context.getResources().getStringArray(resource_id);
	}
	public boolean getBoolean(int resource_id) {
		return context.getResources().getBoolean(resource_id);
	}
}
