package com.weltadex.dash.actclient;

/**
 * License record filled and read by the native getLicense and setLicense.
 */
public class ActLicense
{
}
