/*
 * Hands out request codes 1, 2, 3 and so on atomically, so concurrent callers get different codes.
 */
package com.mivorio.dev781143.app1043837;

import java.util.concurrent.atomic.AtomicInteger;

// Unique, increasing request codes for PendingIntents
public final class IdGenerator
{
	private static final AtomicInteger	nextId = new AtomicInteger(1);

	private IdGenerator()
	{
	}

	public static int next()
	{
		return nextId.getAndIncrement();
	}
}
