/*
 * Parses task definition records into a static table keyed by class code, then answers lookups and
 * builds default database task rows from that table. Each record splits on '~' into class code,
 * class name, description, a flag field and an optional parm panel and '`'-separated parm list.
 * Lookups and getDBTasks read the shared tasks_ directly, which stays null until a load runs. Each
 * load replaces the whole table.
 */
package exs.cfg;

import exc.com.GRow;
import exc.com.GUtil;
import exc.com.GVector;
import exc.gx.G;

public class MccTasks
{
public static final int TASK_CLASS_CODE = 0;
public static final int TASK_CLASS      = 1;
public static final int TASK_DESCR      = 2;
public static final int TASK_COMP_INSTALL = 3;
public static final int TASK_QUEUEABLE    = 4;
public static final int TASK_PARMPANEL    = 5;
public static final int TASK_PARMS        = 6;
public static final int TASK_SIZE = 7;
/**
 * Shared by the constructor and every static method; holds one row per distinct class code.
 */
private static GRow tasks_ = null;

public MccTasks(String[] records)
{ 	// Remove TASKS from call.
	GVector v = new GVector(20);
	for (int i=0; i<records.length; i++)
	{
		if(records[i].startsWith("TASKS"))
			v.addElement(records[i].substring(7));
	}	
	loadTasks(v.toStringArray());
}

public static void loadTasks()
{
	loadTasks(G.vars.getArray("TASKS"));
}

public static void loadTasks(String[] sa)
{
	tasks_ = new GRow();
	for (int i=0; i<sa.length; i++)
	{
		String[] sa2 = GUtil.getTokens(sa[i],'~');
		// When a class code repeats, only its first record is kept and later ones are skipped;
		// every record needs at least four tokens or indexing throws.
		int x = tasks_.findByName(sa2[0]);
		if(x==-1)
		{
			GRow dr = new GRow(TASK_SIZE);
			dr.setText(TASK_CLASS_CODE,sa2[TASK_CLASS_CODE]); 	// Task classcode to run
			dr.setText(TASK_CLASS,sa2[TASK_CLASS]); 			// Task Class name to run.
			dr.setText(TASK_DESCR,sa2[TASK_DESCR]);         	// Task Description of what task does.
			String s = sa2[TASK_COMP_INSTALL].trim(); 	 		// Compatible/install (1st byte) and queueable (2nd byte).
			// The first character of the flag field is the install flag and the second is the
			// queueable flag: "YN" gives Y and N, "Y" gives Y and N, and an empty field gives N
			// and N.
			dr.setText(TASK_COMP_INSTALL,
				s.length()>0 ? s.substring(0,1): "N");
			dr.setText(TASK_QUEUEABLE,
				s.length()>1 ? s.substring(1,2): "N");           	
			// A record with only four tokens leaves both the panel and the parms unset.
			if(sa2.length>TASK_PARMPANEL)
			{	// Parm panel to display parms/values.
				dr.setText(TASK_PARMPANEL,sa2[TASK_PARMPANEL]);
				if(sa2.length>TASK_PARMS)
				{	// Parm configuration info for this task class.
					String[] sa3 = GUtil.getTokens(sa2[TASK_PARMS],'`'); 
					dr.setArray(TASK_PARMS,sa3);
				}
			}
			// Naming the row by its class code is what lets findByName locate it in findTask and
			// in later loads.
			dr.setName(dr.getText(TASK_CLASS_CODE));
			tasks_.addRow(dr);			
		}
	}
}

public static GRow getTasks()
{
	return tasks_;
}

public static GRow findTask(String code)
{
	GRow gr = null;
	int x = tasks_.findByName(code);
	if (x!=-1)
		gr = tasks_.getRow(x);
	return gr;
}

public static String getTaskClassName(String taskCode)
{
	String taskClass = null;

	// Linear scan of the class code column; returns null when no row matches.
	for (int i=0; i<tasks_.count(); i++)
	{
		String s = tasks_.getRow(i).getText(TASK_CLASS_CODE);
		
		if(s.equals(taskCode))
		{
			taskClass = tasks_.getRow(i).getText(TASK_CLASS);
			break;
		}
	}	
	
	return taskClass;
}

public static GRow getDBTasks()
{
	return getDBTasks(false);
}

public static GRow getDBTasks(boolean fOnlyInstallTasks)
{
	GRow dbTasks = new GRow();
	for (int i=0; i<tasks_.count(); i++)
	{
		GRow gr = tasks_.getRow(i);
		// False takes every task; true takes only tasks whose install flag is exactly "Y".
		if( (!fOnlyInstallTasks) 
		||  (fOnlyInstallTasks && gr.getText(TASK_COMP_INSTALL).equals("Y")) )
		{
			GRow task = setDBGRow(gr.getText(TASK_CLASS_CODE), 
								  setDBParms(gr.getArray(TASK_PARMS)),
								  gr.getText(TASK_DESCR));
		  	dbTasks.addRow(task);
		}  	
	}
	return dbTasks;
}

private static GRow setDBParms(String[] parmsArray)
{
  	GRow parmsGRow = new GRow();
	for (int i=0; i<parmsArray.length; i++)
	{
		GRow parm = new GRow();
		parm.setNumber(MC.TASKP_COMPID,0);
		parm.setNumber(MC.TASKP_TASKID,0);
		String[] sa = GUtil.getTokens(parmsArray[i],'^');
		String name,value;
		// The second '^' token is split at its first '=', so "a^KEY=1=2" gives name KEY and value
		// "1=2", while "a^KEY" gives value " ".
		int x = sa[1].indexOf("=");
		if(x!=-1)
		{	// Split "name=value".
			name  = sa[1].substring(0,x);
			value = sa[1].substring(x+1);
		}
		else
		{
			name  = sa[1];
			value = " ";
		}
		parm.setText(MC.TASKP_NAME,name);
		parm.setText(MC.TASKP_VALUE,value);		
		parmsGRow.addRow(parm);
	}
	
	return parmsGRow;
}

private static GRow setDBGRow(String classcode, GRow parms, String descr)
{
	GRow out = new GRow();
	// Both ids start at zero and the remaining fields get fixed defaults; only the name, class
	// code and parms come from the task.
	out.setNumber(MC.TASK_COMPID,0);
	out.setNumber(MC.TASK_TASKID,0);
	out.setText(MC.TASK_NAME,descr);
	out.setText(MC.TASK_RUNTYPE,"B");
	out.setText(MC.TASK_ENABLED_IND,"Y");
    out.setText(MC.TASK_RUN_MISSED_IND,"Y");
    out.setText(MC.TASK_RUN_HOLIDAY_IND,"Y");
    out.setText(MC.TASK_SEND_EMAIL,"A");
    out.setText(MC.TASK_EMAIL,"Enter email addresses.");
    out.setText(MC.TASK_FREQUENCY," ");
	out.setText(MC.TASK_RUN_HHMM," ");
	out.setNumber(MC.TASK_RETRY_COUNT,0);
	out.setNumber(MC.TASK_RETRY_WAIT_MIN,0);
	out.setText(MC.TASK_CLASS_CODE,classcode);    				// Classcode of task.
	out.setRow(MC.TASK_PARMS,parms);						// List of parms.
	out.setText(MC.TASK_START_HHMM," ");
	out.setText(MC.TASK_STOP_HHMM," ");
	out.setText(MC.TASK_DEBUG_IND,"N");
	
	// The confirm indicator is "P" when the task has at least one parm and "Y" when it has none.
	if (parms.count()>0)						// Depends on whether the task has parms.
		out.setText(MC.TASK_CONFIRM_IND,"P");
	else
		out.setText(MC.TASK_CONFIRM_IND,"Y");
	out.setDate(MC.TASK_ONETIME_DATE,0);
	out.setDate(MC.TASK_LAST_TS,0);
	
 	return out;
}

}
