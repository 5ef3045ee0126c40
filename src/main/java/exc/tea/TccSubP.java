/*
 * Builds a small print-options panel. onStart reads stored defaults, decides whether the
 * transaction print modes or the summary modes are offered, fills the list and lays out the
 * buttons. onOpen selects the remembered choice and hides Cancel when the panel sits inside a
 * TccSub. onChange tracks list picks, runs TeaPrint for OK or preview, and closes through message
 * 600. The current choice and the two defaults are static, so they carry over between instances.
 */
package exc.tea;

import exc.com.GRow;
import exc.com.GUtil;
import exc.gx.G;
import exc.gx.GButton;
import exc.gx.GButtonGroup;
import exc.gx.GList;
import exc.gx.GPanel;
import exc.gx.GPicture;
import exc.gx.GText;

import java.awt.Color;
import java.awt.Font;

//===========================================================================

/** Normal print.
*/

public class TccSubP extends GPanel
{
	public static final int NO_PRINT = 0;
	public static final int TRN = 1;
	public static final int TRN_SUM = 2;
	public static final int TRN_SUM_DET = 3;
	public static final int SUM = 4;
	public static final int SUM_DET = 5;

	private static final Color instColor = Color.blue.darker();
	private static final Font font1 = G.getFont("TimesRoman", 3, 17);
	private static final Font font2 = G.getFont("Helvetica", 1, 11);
	private GList theList = null;
	private GText fSelected = null;
    private GButton fCancel = null;
	private GButton fPreview = null;
    private static final String NOTRANS = new StringBuffer().append(GUtil.CANC).append(GUtil.DRFT).append(GUtil.REJC).toString();

	/**
	 * Holds a mode value such as TRN or SUM, not a list index. It is shared by every instance.
	 */
	private static int selection_ = 0;
	private static int gotRec_ = 1;
	private static int noRec_ = 1;
	private boolean imbedded_ = false;

	//=-=------------------------------------------------------------------

	public TccSubP(boolean subpan)
	{
		setSize(400, 134);
		imbedded_ = true;
	}

	public TccSubP()
	{
		setSize(400, 134);
		imbedded_ = false;
	}

	/** Called just before the panel appears. */
	public void onStart()
	{
		setTitle(" ");
		int yOffset = 3;
		int col0 = 55;
		int col1 =  col0 + 8;
		{
			String s = G.vars.getText("PRINTDEF");
                	// PRINTDEF is split on '~'. For "2~5", gotRec_ becomes 2 and noRec_ becomes 5.
                	// A missing second token keeps the current noRec_.
                	if (s.length() > 0)
                	{
                	    String [] sa  = GUtil.getTokens(s, '~');
					gotRec_ = (int) GUtil.str2num(sa[0]);
					if (sa.length > 1)
						noRec_ = (int) GUtil.str2num(sa[1]);
                	}
			
		}
		GPicture fPic1 = new GPicture("print3.gif");
		add(15, yOffset, fPic1);
		yOffset += 6;
		GText txt1 = new GText(G.gs("PRR"));
		txt1.setForeground(instColor);
		txt1.setFont(font1);
		add(col0, yOffset, txt1);
		GText txt2 = new GText(G.gs("BSA"));
		yOffset += 2;
		add(txt1.right() + 8, yOffset, txt2);
		theList = new GList();
		theList.setMessage(200);
		theList.add(G.gs("NPT"), new Integer(NO_PRINT));
		GRow grGen = G.data.getRow("CLM");
		boolean b = grGen.getNumber(31) > 0.0;
		// With a status, transaction modes need an embedded panel or a status not found in
		// NOTRANS. Without a status, they need both creation mode and an embedded panel.
		boolean c = GUtil.getStatus() != null? (imbedded_ || NOTRANS.indexOf(GUtil.getStatus()) == -1): (GUtil.isCreating() && imbedded_);
		// If the CLM row's field 31 is not positive, the receipts are scanned until one has field
		// 17 equal to YES.
		if (!b)
		{
			GRow gr = TccBase.getReceipts();
			int count = gr.count();
			for (int i = 0; i < count; ++i)
			{
				if (gr.getRow(i).getText(17).equals(GPanel.YES))
				{
					b = true;
					break;
				}
			}
		}
		if (b && c)
		{
			// The list is built in mode order starting with NO_PRINT, so here a mode value equals
			// its list position.
			selection_ = gotRec_;
			theList.add(G.gs("TP1"), new Integer(TRN));
			theList.add(G.gs("TP2"), new Integer(TRN_SUM));
			theList.add(G.gs("TP3"), new Integer(TRN_SUM_DET));
		}
		else
		{
			selection_ = noRec_;
			theList.add(G.gs("SUM"), new Integer(SUM));
			theList.add(G.gs("TP5"), new Integer(SUM_DET));
		}
		yOffset += 20;
		add(col1 - 5, yOffset, 250, 65, theList);
		fSelected = new GText(G.gs("SLD"));
		fSelected.setForeground(G.COLOR_SELECTED);
		fSelected.setFont(font2);
		add(theList.right() + 5, theList.top() - 2, fSelected);
		yOffset += 70 + 5;
		GButtonGroup butGrp = new GButtonGroup();
		add(butGrp);
		int xOffset = 20;
		GButton fOk = new GButton(GPanel.OK);
		fOk.setMessage(300);
		add(cx - 120 - xOffset, yOffset + 5, 60, 20, fOk);
		butGrp.add(fOk);
		butGrp.setDefault(fOk);
		xOffset += 80;
		fPreview = new GButton(G.gs("PPV"));
		fPreview.setMessage(400);
		add(10, yOffset + 5, 120, 20, fPreview);
		butGrp.add(fPreview);
		fCancel = new GButton(GPanel.CANCEL);
		fCancel.setMessage(500);
		add(fOk.right() + 10, yOffset + 5, 60, 20, fCancel);
		butGrp.add(fCancel);
	}

	public boolean onOpen()
	{
		// selection_ is passed as a list index.
		theList.select(selection_);
                boolean fCan = true;
                GPanel pan = getGPanel();
                // Cancel is hidden when either the parent or the grandparent panel is a TccSub.
                if (pan instanceof TccSub)
                        fCan = false;
                else
                {
                        pan = pan.getGPanel();
                }
                if (pan instanceof TccSub)
                        fCan = false;
                fCancel.setVisible(fCan);
		return true;
	}

	public boolean onChange(int msg, Object o1, Object o2, Object o3)
	{
		switch (msg)
		{
			case 200: // list
				int index = theList.getSelectedIndex();
				// The marker moves 15 pixels per row, so index 2 puts it 28 pixels below the list
				// top.
				fSelected.moveTo(fSelected.left(), theList.top() - 2 + 15 * index);
				selection_ = ((Integer) theList.getObject(index)).intValue();
				break;

			case 300:
			case 400:
				// OK closes the panel after printing, while preview leaves it open.
				boolean b = msg == 300;
				if (selection_ != NO_PRINT)
				{
					TeaPrint t = new TeaPrint();
					t.PrintIt(b, this, selection_);
				}
				else
					b = true;
				if (b)
					postMessage(600);
				break;

			case 500:
				close();
				break;

			// Both Cancel and the posted close message end the panel the same way.
			case 600:
				close();
				break;
		}
		return true;
	}
}
