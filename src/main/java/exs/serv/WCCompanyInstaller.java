package exs.serv;

import exc.com.GRow;

import exs.cfg.MC;
import exs.cfg.MccTasks;
import exs.db.WCDBConnFactory;
import exs.db.WCDBConnection;
import exs.db.WCDBException;
import exs.db.WCDBQuery;
import exs.event.WCEventByCompany;
import exs.event.WCEventService;
import exs.user.WCGroup;
import exs.user.WCUser;
import exs.user.WCUserFactory;
import exs.util.WCNLSTablesLangTagHelper;

/**
 * Installs a company by running the initcomp scripts.
 *
 */

public class WCCompanyInstaller
{
    ///////////////////////
    // Private data
    ///////////////////////
    private WCCompany company_;

    // help set translated default task names instead of e.g. L(PAR.90$007-061)
    private WCNLSTablesLangTagHelper langTagHelper_;

    ///////////////////////
    // Constructors
    ///////////////////////
    protected WCCompanyInstaller(WCCompany company)
        throws WCServerException
    {
        // Ids of zero or below are rejected with 1700.
        if (company.getId() <= 0)
        {
            throw new WCServerException(Integer.toString(company.getId()),
                                        1700);
        }

        company_ = company;
    }

    ///////////////////////
    // Methods
    ///////////////////////

    /**
     * Install a company by running the initcomp scripts.
     *
     * @throws WCServerException
     */
    protected void install(WCUser user)
        throws WCServerException
    {
        // Scripts run first, then default tasks, and the admin group is assigned last. The "sa"
        // account, in any letter case, gets no group.
        runInitScripts(user);

        // install default tasks
        installDefaultTasks(user);

        // Assign user to the company administrator group, if this
        // is not the SA account.
        if (!user.getUserid().equalsIgnoreCase("sa"))
        {
            assignCompanyAdminGroup(user.getUserid());
        }
    }

    ///////////////////////
    // Protected methods
    ///////////////////////

    /**
     * Run any necessary scripts to install the company
     *
     * Look for the initcomp scripts of each installed product and the
     * global initcomp script; execute the statements.
     *
     * @throws WCServerException
     */
    protected void runInitScripts(WCUser user)
        throws WCServerException
    {

        // Get all installed products
        GRow products = company_.getProducts();

        // Check if we have records
        if (products != null)
        {
            // Scan the products array
            for (int i=0; i<products.count(); i++)
            {
                // Column 1 of a product row gives the number in the table name, e.g. 12 becomes
                // "initcomp_12". Products without such a table are skipped.
                GRow row = products.getRow(i);

                // Build table name
                String tableName =
                    "initcomp_" +
                    (int)row.getNumber(MC.COMPPROD_PRODID);

                if (WCTableService.exists(tableName))
                {
                    WCTable table = WCTableService.get(tableName);
                    String[] statements = (String[])table.getObject();
                    processStatements(statements);
                }
            }

            // Execute global initcomp
            String tableName = "initcomp";
            // The global script runs after all product scripts, and only when the product list is
            // not null.
            if (WCTableService.exists(tableName))
            {
                WCTable table = WCTableService.get(tableName);
                String[] statements = (String[])table.getObject();
                processStatements(statements);
            }
        }
    }

    ///////////////////////
    // Private methods
    ///////////////////////

    /**
     * We need to replace any "?" with company and eliminate ";"
     */
    private String replaceCompany(String statement)
        throws WCServerException
    {
        // Every '?' becomes the company id and every ';' is dropped, inside literals too. For
        // company 7, "INSERT INTO T VALUES(?);" becomes "INSERT INTO T VALUES(7)".
        StringBuffer sb = new StringBuffer(256);
        String company = Integer.toString(company_.getId());

        for (int i=0; i<statement.length(); i++)
        {
            char ch = statement.charAt(i);

            if (ch == '?')
            {
                sb.append(company);
            }
            else if (ch == ';')
            {
                continue;
            }
            else
            {
                sb.append(ch);
            }
        }

        return sb.toString();
    }

    /**
     * Note that we only allow INSERT statements!
     *
     * @param   statement string 
     * @return  TRUE = process the statement or FALSE = skip the input
     * @throws  WCServerException invalid SQL statement
     */
    private boolean processSQLStatement(String statement)
        throws WCServerException
    {
        // Blank lines and '#' lines are skipped. Any other line must start exactly with "INSERT "
        // or "insert ". Mixed case or leading blanks are rejected with 1701, which stops the rest
        // of the script.
        boolean fProcess = true;

        // Check if we need to skip by verifying if we have a blank line
        if (statement.trim().length() == 0)
        {
            // Client wants to skip this statement
            fProcess = false;
        }
        else if (statement.startsWith("#"))
        {
            // Client wants to skip this statement
            fProcess = false;
        }
        else if (!statement.startsWith("INSERT ") &&
                 !statement.startsWith("insert "))
        {
            WCLogger.errorLog(this, "Invalid sql statement=" + statement);
            throw new WCServerException(statement, 1701);
        }

        return fProcess;
    }

    /**
     * All statements of one script share one connection, which is released even on failure.
     */
    private void processStatements(String[] statements)
        throws WCServerException
    {
        int count = 0;
        String sql;
        WCDBQuery query = new WCDBQuery();
        WCDBConnection conn = null;


        try
        {
            // Initialize the connection
            conn = WCDBConnFactory.getConnection("db");

            // Execute every statement
            for (int i=0; i < statements.length; i++)
            {
                // Verify statement
                if (processSQLStatement(statements[i]))
                {
                    // Get the sql statement
                    sql = replaceCompany(statements[i]);

                    try
                    {
                        // Execute the statement without autocommit
                        count = query.executeUpdate(conn,sql,false);

                        // Check result - Number of rows affected = 1 . Since
                        // we only allow insert statements, the number of
                        // rows affected should always be 1
                        if (count != 1)
                        {
                            WCLogger.errorLog(this, "No rows inserted/updated "+
                                           "for statement=" + query.getLastStatement());

                            throw new WCDBException(
                                                    query.getLastStatement(),
                                                    1412);
                        }
                    }
                    catch (WCDBException e)
                    {
                        // Duplicate-key errors are ignored, so rows already present from an
                        // earlier run do not stop installation. The 1412 raised above goes through
                        // the same check.
                        if (!conn.isDuplicate(e.getSQLCode()))
                        {
                            throw e;
                        }
                    }
                }
            }

        }
        finally
        {
            WCDBConnFactory.disconnect(conn);
        }
    }

    /**
     * Installs any tasks that are part of a default installation.
     * Tasks already defined for the company are skipped.
     *
     * @throws WCServerException
     */

    protected void installDefaultTasks(WCUser user)
        throws WCServerException
    {
        WCEventService           eventService;
        GRow              tasks;
        GRow              row;
        WCEventByCompany eventByCompany;

        eventService = WCEventService.instance();


        // get the table
        String[] cfgTable = (String[])WCTableService.get("cfgini").getObject();

        // populate the internal structure in MccTasks
        if (cfgTable != null)
        {
            // Constructing MccTasks fills the structure that MccTasks.getDBTasks reads next.
            new MccTasks(cfgTable);

            // get all default tasks
            tasks = MccTasks.getDBTasks(true);
            if (tasks != null)
            {
                // get the company's List of tasks
                eventByCompany = eventService.getCompany(company_.getId());

                // install the default tasks into that company's list
                for (int i=0; i < tasks.count(); i++)
                {
                    // Column 18 holds the class code used to detect tasks already defined. Column
                    // 2 holds the name, which is translated before the task is added.
                    row = tasks.getRow(i);

                    // ignore if already installed using class code comparison
                    if (!eventByCompany.isTaskDefinedByClassCode(row.getText(MC.TASK_CLASS_CODE)))
                    {
                        row.setText(MC.TASK_NAME, translateTaskName(user, row.getText(MC.TASK_NAME)));
                        WCLogger.infoLog(
                            this,
                            "Adding task=" + row.getText(MC.TASK_NAME) +
                            " to company=" + company_.getId());
                        eventByCompany.add(row, user);
                    }
                }
            }
        }
    }

    /*
     * Assign the current user account to the company administrator group
     * for the current company.
     */
    private void assignCompanyAdminGroup(String userid)
        throws WCServerException
    {
        WCUser user = WCUserFactory.instance().getUser(userid);
        WCCompanyGroups companyGroups = company_.getGroups();
        WCGroup group = companyGroups.getGroup("CMPADM");

        // Nothing is assigned when the company has no CMPADM group.
        if (group != null)
        {
            String[] groupNames = new String[1];
            groupNames[0] = group.getName();
            user.setGroups(company_.getId(), groupNames, userid);
        }
    }

    /**
     * Returns a translated task name from the L(...) resource name
     *
     * @param user so we can get the lang code
     * @param taskName the name of the task, which may be of the form L(...)
     * @return the translated task name, if taskName was of the form L(...),
     * or simply taskName if not, or if no translation could be found
     * @throws WCServerException
     */
    private String translateTaskName(WCUser user, String taskName)
        throws WCServerException
    {
        // Strips the L( and ) wrapper, e.g. "L(X)" gives key "X", and looks the key up in the
        // user's language. A null or empty translation keeps the original name. The helper is
        // built once per installer.
        if (taskName.startsWith("L(") && taskName.endsWith(")"))
        {
            String transText
                    = taskName.substring(2, taskName.length() - 1);

            if (langTagHelper_ == null)
            {
                langTagHelper_ = new WCNLSTablesLangTagHelper(0);
            }
            transText = langTagHelper_.getLangText(user.getLangCode(), transText);
            if (transText != null && transText.length() > 0)
            {
                taskName = transText;
            }
        }
        return taskName;
    }
} // end of class WCCompanyInstaller
