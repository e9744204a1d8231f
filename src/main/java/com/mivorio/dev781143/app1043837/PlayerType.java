/*
 * Lists the screens' player kinds; streaming is the only one.
 */
package com.mivorio.dev781143.app1043837;

/**
 * How the screens play their tracks.
 */
public enum PlayerType
{
	STREAM
}
