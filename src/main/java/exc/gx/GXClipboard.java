package exc.gx;

import java.awt.datatransfer.Clipboard;

/**
 * The application's private clipboard (G.clipboard). Spread rows are cut and copied to it as
 * GXClipItem contents.
 */
public class GXClipboard extends Clipboard
{
public GXClipboard()
{
	super("GXClipboard");
}
}
