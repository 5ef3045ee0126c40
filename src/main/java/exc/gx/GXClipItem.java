package exc.gx;

import exc.com.GRow;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * Clipboard contents holding one spread row. Its single flavour is named "SPRC" followed by the
 * expense code, so a paste target can tell which expense the row belongs to.
 */
public class GXClipItem implements Transferable
{
	private GRow		row_;
	private DataFlavor	flavor_;

public GXClipItem(GRow row, String expCode)
{
	row_ = row;
	flavor_ = new DataFlavor(GRow.class, "SPRC" + expCode);
}

public Object getData()	{ return row_; }

public DataFlavor[] getTransferDataFlavors()	{ return new DataFlavor[] { flavor_ }; }

public boolean isDataFlavorSupported(DataFlavor f)	{ return flavor_.equals(f); }

public Object getTransferData(DataFlavor f) throws UnsupportedFlavorException
{
	if (!isDataFlavorSupported(f))
		throw new UnsupportedFlavorException(f);
	return row_;
}
}
