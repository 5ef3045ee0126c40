package com.ms.security;

/**
 * Stand-in for the Microsoft JVM's security API (com.ms.security), which cannot be had.
 * assertPermission does nothing: a modern JVM has no such policy engine.
 */
public class PolicyEngine
{
	public static void assertPermission(PermissionID p)
	{
	}
}
