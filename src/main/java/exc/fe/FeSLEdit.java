/*
 * Editor for the smart lists kept in part 2 of a profile row, which the caller supplies through
 * the static setData. onOpen snapshots the profile and fills the left list with the updatable list
 * types from the LIST array; choosing a type fills the right list with its entries. New and Edit
 * build the type's editor panel by class name and pop it, and Delete removes an entry in place.
 * Close saves unless nothing changed, and Cancel puts the snapshot back. The rows, lists and
 * indexes are static, so they outlive one instance.
 */
package exc.fe;

import exc.client.GHost;
import exc.com.GRow;
import exc.com.GUtil;
import exc.gx.G;
import exc.gx.GButton;
import exc.gx.GGroupbox;
import exc.gx.GList;
import exc.gx.GPanel;
import exc.gx.GText;

import java.awt.Color;
import java.awt.Font;

/**
 * FeSLEdit - Smart List Editor
 */

public class FeSLEdit extends GPanel
{
	private static final int CYSPACE2  = 3;
	
	private static final int LISTNAME  = 0;
	private static final int LISTPARMS = 1;
	
	private static final int TOK_UPDATE    = 0;
	private static final int TOK_SORT 	   = 1;
	private static final int TOK_PROGRAM   = 2;
	private static final int TOK_TABLENAME = 3;
	
	private static final int ARR_TOTFIELDS= 2;
	private static final int ARR_PROGRAM  = 0;
	private static final int ARR_TABLENAME= 1;

	private int[] line = new int[12];

	private static int lst1Idx_ = 0;
	private static int lst2Idx_ = 0;
	private static String[] sa_;
	private static String[] sa1_;
	private static String[] sa2_;
	private static String[][] arrLst_;
	private boolean      fAns_ = false;
	private GHost        host  = G.getHost();
	private GPanel       theList = null;
	private static GRow  grBase_ = null;
	private static GRow  grSave_ = null;
	private static GRow  drSmart_= null;
	private static GList lst1  = null;
	private static GList lst2  = null;
	private GButton      fDone     = null;
	private GButton      fCancel   = null;

	private GButton      fNew      = null;
	private GButton      fEdit     = null;
	private GButton      fDelete   = null;
    
	public FeSLEdit()
	{
		super(false);
		setSize(634, 320);
	}

	public void onStart()    // Lay out the buttons and the two lists
	{
		int cxBut     = 70;
		int cyBut     = 20;
		int xOffset   = 20;
		int yOffset   = 40;
		int cyOffset  = 270;

		fDone = new GButton(CLOSE);
		fDone.setMessage(600);
		add(cx-172, 10, cxBut, cyBut, fDone);  
       
		fCancel = new GButton(CANCEL);
		fCancel.setMessage(700);
		add(fDone.right()+10, 10, cxBut, cyBut, fCancel);
 
		GText inst = new GText();
		inst.setText(G.gs_("LMN"));
		inst.setFont(G.getFont("Helvetica", Font.BOLD, 12));
		inst.setTipText(G.gs_("DCO"));
		inst.setForeground(G.COLOR_SELECTED);
		inst.setBorder(Color.gray);
		inst.setBackground(G.COLOR_PANEL_BACKGROUND);
		add(20, 9, fDone.left()-30, 23, inst);
		
		lst1 = new GList();
		lst1.setBorder(Color.black);
		lst1.addColumn(150, G.gs_("LSS"));
		lst1.setMessage(300);
		add(xOffset, yOffset, 0, cyOffset, lst1);

		xOffset = lst1.right()+20;

		GGroupbox grp = new GGroupbox();
		grp.setResize(128);
		grp.setBorder(Color.black);
		add(xOffset, yOffset, 1, cyOffset, grp);
		
		xOffset = lst1.right()+40;
		lst2 = new GList();
		lst2.setBorder(Color.black);
		lst2.addColumn(365, G.gs_("LV1"));
		lst2.setTipText(G.gs_("DCO"));
		lst2.setMessage(400);
		add(xOffset, yOffset, 0, cyOffset-40, lst2);
		
		xOffset = lst1.right()+40;
		yOffset = lst2.bottom()+20;
		fNew = new GButton(G.gs_("NEW")+"...");
		fNew.setMessage(500);
		add(xOffset, yOffset, cxBut, cyBut, fNew);

		xOffset = fNew.right()+10;
		fEdit = new GButton(G.gs_("EDT")+"...");
		fEdit.setMessage(501);
		add(xOffset, yOffset, cxBut, cyBut, fEdit);

		xOffset = fEdit.right()+10;
		fDelete = new GButton(G.gs_("DEL"));
		fDelete.setMessage(200);
		add(xOffset, yOffset, cxBut, cyBut, fDelete);
	}	   

	public boolean onOpen()
	{
		// The snapshot is taken before any edit so that Close can detect changes and Cancel can
		// restore them; grBase_ must be set before opening.
		grSave_ = (GRow) grBase_.copy();
		loadList1();
             
		lst2.selectNone();
		
		return true;
	}

	public boolean onChange(int msg, Object o1, Object o2, Object o3)
	{
		int     rc      = 0;
		boolean fnew 	= false;
		String s1 		= "";
		GRow    dr      = null;
		GRow    dr2     = null;
		GRow	dr3		= new GRow();
		int idx         = 0; 
		int idx2		= 0;
		int count		= 0;

		switch (msg)
		{
			case 200:
				if (GUtil.cdel)
				{
					yesNoBox(G.gs_("CD1"), G.gs_("AYS"), 555);
					if (!fAns_)
						break;
				}
				// Rebuilds the selected list row from the lst2 objects, skipping the selected
				// entry and packing the rest. For example, with 3 entries and idx 1, entries 0 and
				// 2 become rows 0 and 1. Rows with no text in columns 1 onward were never in lst2,
				// so they are not copied back.
				idx = lst2.getSelectedIndex(); // entry selected in list 2
				dr = (GRow) lst1.getSelectedObject();
				dr.deleteAll(); //reset list elements
				count = lst2.count();
				for (int i=0; i<count; i++)
					if (i != idx)
					{
						dr.setRow(idx2,(GRow) lst2.getObject(i)); //keep non-deleted rows
						idx2++; //increment on "kept" rows, not on all (including deletes)
					}
				loadList2(); //load lst2 with new lst1 components
				//determine if list items exist, and set "editable" accordingly
				count = lst2.count();
				// After the last entry is deleted, the selection moves to the new last one; for
				// example, 3 entries with idx 2 leave 2, and index 1 is selected. An empty list
				// disables Edit and Delete.
				if (count-1 < idx)	//check if items after deleted idx still exist
					idx = count-1;
				if (count > 0)
					lst2.select(idx);
				else	
				{
					fEdit.setEnabled(false);
					fDelete.setEnabled(false);
				}
				lst2.repaint();
				break;

			case 555:
				// Records the reply to the delete confirmation that was sent as message 555; only
				// a reply starting with Y lets the delete go ahead.
				fAns_ = getText(o1).startsWith("Y");
				break;

			case 600:				
				// When isEqual reports no change from the snapshot, Close takes the Cancel path
				// and nothing is saved.
				if (grBase_.isEqual(grSave_))
				{
					onChange(700);
					break;
				}

				G.saveLists();

				// The profile is saved under its EMPID. On failure the panel stays open
				// with the edits intact.
				rc = host.saveProfile(grBase_.getText(FeProfile.EMPID), grBase_);
				if (rc != 0)
				{ 
					errorBox(host.getText());
					return false;
				}

				infoBox(G.gs_("US1"), G.gs_("YLH"));
				close("");
				break;
				
			case 300://get list1 selection and fill list2
				fEdit.setEnabled(false);
				fDelete.setEnabled(false);
				
				lst1Idx_ = lst1.getSelectedIndex();
				loadList2();
				
				lst2.selectNone();
				break;
				
			case 400://list2 selection; double click opens the editor
				fEdit.setEnabled(true);
				fDelete.setEnabled(true);
				
				lst2Idx_ = lst2.getSelectedIndex();
				
				s1 = getText (o2);
				if (s1.equals("DCLICK"))
					onChange(501);

				break;
			
			case 500://new entry: falls through to edit
				fnew = true;
			
			case 501:
				lst1Idx_ = lst1.getSelectedIndex();
				// arrLst_ rows line up with lst1 rows because loadList1 fills both only for
				// accepted entries. The editor class is exc.fe followed by the program token. It
				// gets message 1000 with the list row as row 0 and the entry index as number 1, or
				// -1 for New.
				String lstPgm = arrLst_[lst1Idx_][ARR_PROGRAM];
				String lstTxt = arrLst_[lst1Idx_][ARR_TABLENAME];
				G.clearObjects("exc.fe."+lstPgm);
				theList = G.createObject("exc.fe."+lstPgm);
				dr3.setRow(0, (GRow) lst1.getObject(lst1Idx_));
				dr3.setNumber(1, fnew?-1:lst2Idx_); // send in -1 if new row....
				theList.onChange(1000, dr3, lstTxt, null); // hand the list row and selected index to the editor
				pop(theList, G.gs_("EDT")+" "+lstTxt ,-1);
				loadList2(); // refresh list 2...
				break;

			case 700:
				// Cancel discards the edits by making the untouched copy the profile again.
				grBase_ = grSave_;
				close("");
				break;
				
			default:
				return true;
		}
		return true;
	}
	
	private void loadList1()
	{
		int arrIdx = 0;
		// An entry is accepted only when it has a parameter part with at least four '^' tokens, an
		// update flag of exactly "Y" and a non-empty program token. For example, "A~Y^x^P^T" adds
		// T to the list and maps it to program P.
		sa_ = G.vars.getArray("LIST");
		arrLst_ = new String[sa_.length][ARR_TOTFIELDS];
        drSmart_ = FeProfile.getPart(grBase_, 2);
        lst1.removeAll();
        for(int i = 0; i < sa_.length; i++)
        {
          sa1_ = GUtil.getTokens(sa_[i], '~');
          if (sa1_.length < 2) continue;
          sa2_ = GUtil.getTokens(sa1_[LISTPARMS], '^');
          if (sa2_.length < 4) continue;
          boolean update = (sa2_[TOK_UPDATE].equals("Y"));
          String lstPgm = sa2_[TOK_PROGRAM];
          String lstTxt = sa2_[TOK_TABLENAME].trim();
          if (!update || (lstPgm.length()<=0)) continue;           
          GRow dr = null;
          // A list type missing from the profile gets an empty named sub-row, so every listed type
          // has a row the editor can fill.
          int x = drSmart_.findByName(sa1_[LISTNAME]);
          if (x == -1)
          {
        	  GRow gr = new GRow();
        	  gr.setName(sa1_[LISTNAME]);
        	  drSmart_.addRow(gr);
        	  x = drSmart_.findByName(sa1_[LISTNAME]);
          }
          dr = drSmart_.getRow(x);
          arrLst_[arrIdx][ARR_PROGRAM]   = lstPgm; // "program"
          arrLst_[arrIdx][ARR_TABLENAME] = lstTxt; // "name"
          lst1.add(lstTxt, dr);
          arrIdx++;
        }
        // lst1Idx_ is static, so the previous selection is restored; it is 0 on first use.
        lst1.select(lst1Idx_);
	}
	
	/**
	 * Each entry's text is its non-empty columns from 1 onward, joined by " : ", and column 0 is
	 * skipped. For example, columns "", "A", "", "B" give "A : B"; an entry with no such text is
	 * left out.
	 */
	private void loadList2()
	{
		lst2.removeAll();
		GRow drS = (GRow) lst1.getSelectedObject();
		int count = drS.count();
		int count2 = 0;
		GRow drS1 = null;
		String sTxt = "";
		String sTxt2 = "";
		for (int i=0; i<count; i++)
		{
			sTxt2 = "";
			drS1 = drS.getRow(i);
			count2 = drS1.count();
			for (int x=1; x<count2; x++)
			{
				sTxt = drS1.getText(x);
				if (sTxt.length() != 0)
					sTxt2 = (sTxt2.length() > 0) ? sTxt2+ " : "+sTxt : sTxt;
			}
			if (sTxt2.length() != 0)
				lst2.add(sTxt2.trim(), drS1);
		}				
	}
	
	/**
	 * Static, so the profile row is shared by all instances and must be set before onOpen.
	 */
	public static void setData(GRow gr)
	{
		grBase_ = gr;
	}

	public static GRow getData()
	{
		return grBase_;
	}
     
	private int find(String[][] list, String text)
	{
		for (int i=0; i<list.length; i++)
			if (list[i][0].equals(text))
				return i;
		return -1;
	}
}
