/*
 * Starts the server as an NT service. The constructor finds the install directory from the class
 * path, reads the admin port from adminini.tbl in that directory, then creates and starts a
 * WCServer and reports the service running. Any failure on that path ends in handleStop, as does
 * every stop, shutdown or administrator stop request; handleStop shuts the server down if one was
 * created.
 */
package exs.serv;

import com.ms.service.Service;

import exc.com.WCUtil;

import exs.io.WCFile;

import java.io.IOException;

//////////////////////////////////////////////////////////////////////////////
//
// CONTAX
//
// Description:
//	This object is the main entrance point when running as an NT service
//
//////////////////////////////////////////////////////////////////////////////

public class WCServerNT extends Service
{
// Instance variables

	private WCServer server_;

//////////////////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////////////////

	public WCServerNT(String[] args)
		throws IOException
	{
		CheckPoint(60000);

		try
		{
			String home = getServerHome();
			// getServerHome has already marked the service stopped when it returns null, so no
			// server is created.
			if(home == null)
				return;
			int adminPort = getAdminPort(home);

			// getAdminPort returns 0 when no matching key is found or the file fails to load,
			// which routes to handleStop.
			if(adminPort > 0)
			{
				System.out.println(String.valueOf(new StringBuffer(
					"Server Home=").append(home).append(
						" Admin Port=").append(adminPort)));

				server_ = new WCServer(false, home, adminPort);
				server_.setNTService(this);
				server_.start();

				System.out.println("Service started successfully.");

				setRunning(5);
			}
			else
			{
				System.out.println("Invalid admin port.");
				handleStop();
			}
		}
		catch(Exception e)
		{
			System.out.println("Unable to start server. Message=".concat(String.valueOf(
				e.getMessage())));
			handleStop();
		}
	}

//////////////////////////////////////////////////////////////////////////////
// A request to stop the service has been received.
//////////////////////////////////////////////////////////////////////////////

	protected boolean handleStop()
	{
		System.out.println("Stopping the service now.");

		// server_ is null when startup failed before the server was built, so only a short stop
		// wait is reported.
		if(server_ != null)
		{
			server_.shutdown(this);
			server_.interrupt();
			setStopping(30000);
		}
		else
			setStopping(1000);

		return(true);
	}

	protected boolean handleShutdown()
	{
		System.out.println("Received shutdown, treating as stop request.");
		return(handleStop());
	}

	protected void stopping(int milli)
	{
		System.out.println("Stopped through administrator dialog.");
		handleStop();
	}

//////////////////////////////////////////////////////////////////////////////
// Get root path for installation location
//////////////////////////////////////////////////////////////////////////////

	private String getServerHome()
	{
		String classPath = System.getProperty("java.class.path");
		// Only the first class path entry is used; with no semicolon, the whole path is that
		// entry.
		int i = classPath.indexOf(";");

		if(i < 0)
			i = classPath.length();

		String home = classPath.substring(0, i);

		// Drops the last backslash and what follows it, so C:\app\lib\x.jar gives C:\app\lib; an
		// entry without a backslash cannot yield a home.
		if((i = home.lastIndexOf("\\")) < 0)
		{
			System.out.println("Unable to determine server home from classpath=".concat(
				String.valueOf(classPath)));
			setStopped();
			return(null);
		}

		return(home.substring(0, i));
	}

//////////////////////////////////////////////////////////////////////////////
// Read the admin port number from adminini.tbl
//////////////////////////////////////////////////////////////////////////////

	private int getAdminPort(String home)
	{
		int port = 0;

		String adminIni = String.valueOf(home).concat("\\adminini.tbl");
		try
		{
			String[] lines = WCFile.loadFile(adminIni, "#");

			if(lines != null)
			{
				for(int i = 0; i < lines.length; i++)
				{
					int index = lines[i].indexOf("=");
					// Skips lines whose '=' is the first or last character, that is, lines with an
					// empty key or an empty value.
					if(index > 0 && index != lines[i].length()-1)
					{
						String s = lines[i].substring(0, index);

						// The key match ignores case, and a later matching line overrides an
						// earlier one.
						if(s.equalsIgnoreCase("XXXXXADMPORT"))
						{
							port =  WCUtil.str2int(lines[i].substring(index + 1));
						}
					}
				}
			}
			else
				System.out.println("No data in file=".concat(String.valueOf(adminIni)));
		}
		catch(IOException e)
		{
			System.out.println(
				"Error loading file=".concat(String.valueOf(adminIni)));
		}

		return(port);
	}
}

/** End of File */
