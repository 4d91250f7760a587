package com.weltadex.dash.actclient;

/**
 * Handler registered with the native client through ActAPI.setStatsUpdateHandler.
 */
public interface IActStatsUpdateHandler
{
}
