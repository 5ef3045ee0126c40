/*
 * Registration panel that collects an employee number and last name, plus an optional company and
 * country chosen from a row tree given through setData, then asks the host to fill a profile.
 * onStart builds the form, and builds the two combos only when data_ is set. On OK (message 100)
 * onChange validates the fields and shows a progress message. Message 101 runs the host "proffill"
 * request and launches with the returned config, and message 102 then closes with OK. setData must
 * be called before onStart for the combos to exist, and getProfile returns a row only after 101
 * succeeds.
 */
package exc.fe;

import exc.client.GHost;
import exc.com.GRow;
import exc.gx.G;
import exc.gx.GButton;
import exc.gx.GButtonGroup;
import exc.gx.GCombo;
import exc.gx.GEntry;
import exc.gx.GMessage;
import exc.gx.GPanel;
import exc.gx.GPicture;
import exc.gx.GText;

/**
 * FeReg - Allows selection of company/country options for a new registrant
 */

public class FeReg extends GPanel
{
	private GButtonGroup	butGrp_		= null;
	private GButton			fOk			= null;
	private GButton			fCancel		= null;
	private GEntry			fEmpId 		= null;
	private GEntry			fEmpLast 	= null;
	private GCombo			fCountry	= null;
	private GCombo			fCompany	= null;
	private GHost host 					= null;
	private GMessage     	apop_ 		= null;
    private String			ser_ 		= null;
    private String			inf_ 		= null;
    private String			emp_ 		= null;
    private GRow			profile_	= null;
    private GRow			data_		= null;
	
	public FeReg()
	{
		setSize(340, 140);
	} 
    
	public void onStart()
	{
         GPicture fPic = new GPicture("prof4.gif");
         add(3, 5, fPic);   	
	     int cxBut    = 70;
	     int xOffset  = 140;
	     int yOffset  = 25;
	     
         // The employee number label comes from SYS@RF_EMPNO and falls back to SYS@EMPNO when that
         // is empty. The entry mask at 62 uses the same fallback, and no mask is set when both
         // values are empty.
         ser_ = G.vars.getText("SYS@RF_EMPNO");
	     inf_ = G.vars.getText("SYS@REGINFO");
	     if (ser_.length() == 0)
	         ser_  = G.vars.getText("SYS@EMPNO");
	     
	     emp_ = G.vars.getText("SYS@EMP");
	     add(35, 1, new GText(G.gss_("EYS", inf_)));
	     
	     fEmpId = new GEntry();
	     fEmpId.setKeyMessage(700);
	     fEmpId.setLabelc(ser_);
	     
	     String s = G.vars.getText("SYS@RF_EMPNOMASK");
         if (s.length() == 0)
             s = G.vars.getText("SYS@EMPNOMASK");
	     if (s.length() > 0)
	         fEmpId.setMask(s);
	     add(xOffset, yOffset, 150, 18, fEmpId);
	     
	     yOffset += 20;
	     
	     fEmpLast = new GEntry();
	     fEmpLast.setLabelc(G.gs_("LN1"));
	     add(xOffset, yOffset, 150, 18, fEmpLast);
	     	     
	     if (data_ != null)
	     {
	     	GCombo cb		= null;
	     	GRow   gr		= null;
	     	GRow   gra		= null;
	     	int    i        = 0;
	     	int	   maxcty   = 0;
	     	int    cnt      = 0;
	     	
	     	// Each data_ child is one company: column 1 is its display text and sub-row 2 holds
	     	// its countries. maxcty keeps the largest country count found across all companies.
	     	fCompany = cb = new GCombo();
	     	cb.setLabelc("Company");
	     	cb.setEntry(false);
	     	cb.setMessage(300);
	     	gr = data_;
	     	cnt = gr.count();
	     	gr.sort(1, true);
	     	for (i = 0; i < cnt; i++)
	     	{
	     		gra = gr.getRow(i);
	     		cb.add(gra.getText(1), gra);	     	
	     		maxcty = Math.max(maxcty, gra.getRow(2).count());
	     	}
	     	
	     	yOffset += 20;
	     	add(xOffset, yOffset, 150, 18, cb);
	     	// With a single company the combo is hidden and filled automatically, so the country
	     	// combo reuses the same row. For example, after the last name at y 45 the company sits
	     	// at 65, and the country moves down to 85 only when there are two or more companies.
	     	cb.setVisible(cnt > 1);
	     	
	     	fCountry = cb = new GCombo();
	     	cb.setLabelc("Country");
	     	cb.setEntry(false);
	     	cb.setMessage(400);
	     	
	     	if (cnt > 1)
	     		yOffset += 20;
	     	     	
	     	add(xOffset, yOffset, 150, 18, cb);
	     	cb.setVisible(maxcty > 1);
	     	
	     	// The only company is selected and message 300 is sent directly, so the country combo
	     	// is filled without any user action.
	     	if (cnt == 1)
	     	{
	     		gra = gr.getRow(0);
	     		s = gra.getText(1);
	     		fCompany.setText(s);
	     		onChange(300, s, null, gra);
	     	}
	     }
	     
         butGrp_ = new GButtonGroup();
         add(butGrp_);
         
         xOffset = 10;
         yOffset = cy - 26;
                  
         fOk = new GButton(OK);
         fOk.setMessage(100);
         add(xOffset, yOffset, cxBut, 20, fOk);
         butGrp_.add(fOk);
         butGrp_.setDefault(fOk);
          
         xOffset = fOk.right() + 20;
         fCancel = new GButton(CANCEL);
         fCancel.setMessage(200);
         add(xOffset, yOffset, cxBut, 20, fCancel);
         butGrp_.add(fCancel);
	}
	
    public boolean onOpen()
    {
        setTitle(G.gss_("NRS", emp_));
        setCursor(fEmpId);
        return true;
    }
    
	public boolean onChange(int msg, Object o1, Object o2, Object o3)
	{
		String s  = getText(o1);

		switch(msg)
		{
			// Fields are checked in form order and only the first blank one gets the error; hidden
			// or absent combos are not required.
			case 100:
				if (fEmpId.isBlank())
				{
					error(fEmpId, REQUIRED);
				}
				else if (fEmpLast.isBlank())
				{
					error(fEmpLast, REQUIRED);
				}
				else if ((fCompany != null) && fCompany.isVisible() && fCompany.isBlank())
				{
					error(fCompany, REQUIRED);
				}
				else if ((fCountry != null) && fCountry.isVisible() && fCountry.isBlank())
				{
					error(fCountry, REQUIRED);
				}
				else
				{
					apop_ = new GMessage(OMP, GMessage.PROGRESS);
					apop(apop_, PRQ, 101);
				}
				break;
				
			case 101:
				int rc = 0;
				host = G.getHost();
				GRow gra = new GRow();
				gra.setText(0, fEmpId.getText().trim());
				gra.setText(1, fEmpLast.getText().trim());
				// proffill receives employee id, last name, then column 0 of the chosen company
				// and country rows (blank when those combos do not exist), plus the profile control row.
				gra.setText(2, (fCompany != null) ? ((GRow)fCompany.getSelectedObject()).getText(0).trim() : "");
				gra.setText(3, (fCountry != null) ? ((GRow)fCountry.getSelectedObject()).getText(0).trim() : "");
				gra.setRow(4, G.vars.getProfileCtl());
				rc = host.exec("proffill", gra);
				// The progress message is closed whether or not the host call succeeded.
				apop_.close();
				if (rc == 0)
				{
					profile_ = (GRow)host.getResult();
					try
					{
						GRow cfg	 = (GRow)host.getResult("config");
						GRow cfgp	 = (GRow)host.getResult("profiles");
						String cfgl  = (String)host.getResult("lang");
						FeLogon.fe.launchItReg(cfg, cfgp, cfgl, profile_);
					}
					catch(Exception e)
					{
						errorBox(e.getMessage());
						break;
					}
					onChange(102);
				}
				else
					errorBox(host.getText());
				break;
				
			case 102:
				close(OK);
				break;
				
			case 200:
				close();
				break;
				
			case 300:
				GCombo cb = fCountry;
				cb.removeAll();
				gra = null;
				// o3 is the chosen company row. Its countries are sorted and listed by column 1; a
				// sole country is preselected, while several leave the combo blank so a visible
				// country combo forces a choice.
				GRow gr = ((GRow)o3).getRow(2);				// company row contains 'country' sub-rows
				int cnt = gr.count();
				gr.sort(1, true);
				for (int i = 0; i < cnt; i++)
				{
					gra = gr.getRow(i);
		     		cb.add(gra.getText(1), gra);							
				}
				if (cnt == 1)
					cb.setText(gra.getText(1));
				else
					cb.setText("");
				break;
							
			default:		
		}
		return true;
	}
	
	public GRow  getProfile()
	{
		return profile_;
	}
	
	public void	 setData(GRow gr)
	{
		data_ = gr;
	}
}
