package com.mivorio.dev781143.app1043837;

// Stand-in for the ad service: the screens call it where ads load. It shows no ad and calls no
// network.
public final class AdController
{
	private AdController()
	{
	}

	public static void refresh()
	{
	}

	public static void reset()
	{
	}
}
