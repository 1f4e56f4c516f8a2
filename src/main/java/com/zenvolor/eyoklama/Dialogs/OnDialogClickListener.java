/*
 * Callback interface with one no-argument method for implementers to supply.
 */
package com.zenvolor.eyoklama.Dialogs;

public interface OnDialogClickListener {
	public void onDialogImageRunClick();
}
