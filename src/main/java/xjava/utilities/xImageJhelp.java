package xjava.utilities;

import ij.gui.GenericDialog;

/**
 * Gives a generic dialog a Help button that shows a plain help text.
 */
public class xImageJhelp
{
	private GenericDialog gd;
	private String text;
	
	public xImageJhelp(GenericDialog gd, String text)
	{
		this.gd = gd;
		this.text = text;
	}
	
	public void createHelpButton()
	{
		// ImageJ shows a help string that starts with <html> in its own window
		gd.addHelp("<html><body><pre>"+text+"</pre></body></html>");
	}
}
