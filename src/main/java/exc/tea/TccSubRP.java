package exc.tea;

import exc.gx.G;
import exc.gx.GText;

import java.awt.Color;

/**
 * TccSubRP - print after a submit with receipts: the TccSubP choices, plus the instruction to
 * send the printed report with the receipts (variable INST_REC).
 */
public class TccSubRP extends TccSubP
{
	public TccSubRP()
	{
		setSize(400, 160);
	}

	public void onStart()
	{
		super.onStart();
		String s = G.vars.getText("INST_REC");
		GText txt = new GText(s.length() > 0 ? s : G.gs_q("RCI", "Print the report and send it with your receipts."));
		txt.setForeground(Color.red.darker());
		add(15, 136, cx - 30, 18, txt);
	}
}
