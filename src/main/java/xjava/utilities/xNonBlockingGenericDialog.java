package xjava.utilities;

import ij.gui.NonBlockingGenericDialog;

/**
 * The plugin's dialog outside macros: ImageJ's non-blocking generic dialog.
 */
public class xNonBlockingGenericDialog extends NonBlockingGenericDialog
{
	/**
	 * Only passes the title on; the behaviour is ImageJ's own.
	 */
	public xNonBlockingGenericDialog(String title)
	{
		super(title);
	}
}
