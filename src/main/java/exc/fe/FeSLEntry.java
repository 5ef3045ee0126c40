package exc.fe;

import exc.com.GRow;
import exc.gx.G;
import exc.gx.GButton;
import exc.gx.GButtonGroup;
import exc.gx.GEntry;
import exc.gx.GPanel;

/**
 * FeSLEntry - editor of one entry of a smart list, the program a LIST entry names for FeSLEdit:
 * message 1000 hands over the list row (row 0) and the entry index (number 1, -1 for a new entry).
 * An entry is a dated row (0 date, 1 text); a new one is dated today.
 */
public class FeSLEntry extends GPanel
{
	private GRow list_ = null;
	private int index_ = -1;
	private GEntry fText = null;

	public FeSLEntry()
	{
		setSize(360, 70);
	}

	public void onStart()
	{
		fText = new GEntry();
		fText.setMaxLength(64);
		fText.setProtectPanel(false);
		add(15, 10, 330, 18, fText);
		GButtonGroup bg = new GButtonGroup();
		add(bg);
		GButton b = new GButton(OK);
		b.setMessage(100);
		add(cx - 150, 40, 60, 20, b);
		bg.add(b);
		bg.setDefault(b);
		b = new GButton(CANCEL);
		b.setMessage(200);
		add(cx - 80, 40, 60, 20, b);
		bg.add(b);
	}

	public boolean onOpen()
	{
		fText.setText(index_ < 0 ? "" : list_.getRow(index_).getText(1));
		setCursor(fText);
		return true;
	}

	public boolean onChange(int msg, Object o1, Object o2, Object o3)
	{
		switch (msg)
		{
			case 1000:
				list_ = ((GRow) o1).getRow(0);
				index_ = (int) ((GRow) o1).getNumber(1);
				break;

			case 100:
				if (fText.isBlank())
					return error(fText, REQUIRED);
				GRow gr = index_ < 0 ? new GRow() : list_.getRow(index_);
				if (index_ < 0)
				{
					gr.setDate(0, G.today());
					list_.addRow(gr);
				}
				gr.setText(1, fText.getText().trim());
				close(OK);
				break;

			case 200:
				close(CANCEL);
				break;
		}
		return true;
	}
}
