package com.mivorio.dev781143.app1043837;

/**
 * The cache session a screen holds (implemented by AudioCacheService). The screens call the
 * service itself, so nothing is declared here.
 */
public interface AudioCacheController
{
}
