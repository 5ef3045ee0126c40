package com.ms.security;

/**
 * Stand-in for the Microsoft JVM's security API (com.ms.security), which cannot be had. Only the
 * permission ids the client asserts are here.
 */
public final class PermissionID
{
	public static final PermissionID NETIO = new PermissionID();
	public static final PermissionID UI = new PermissionID();
	public static final PermissionID FILEIO = new PermissionID();
	public static final PermissionID PROPERTY = new PermissionID();
	public static final PermissionID PRINTING = new PermissionID();
	public static final PermissionID EXEC = new PermissionID();

	private PermissionID()
	{
	}
}
