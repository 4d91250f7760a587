/*
 * Declares the callback that the native client uses to report events. Each event is an int code
 * from 96 to 112, one constant per event, delivered through the single actEvent method.
 */
package com.weltadex.dash.actclient;

public interface IActEventHandler
{
    int ACT_EVENT_CERTS_CLEAR = 96;
    int ACT_EVENT_DNS_CLEAR = 97;
    int ACT_EVENT_CACHE_CLEAR = 98;
    int ACT_EVENT_CODEC_CLEAR = 99;
    int ACT_EVENT_LICENSE_EXHAUSTED = 100;
    int ACT_EVENT_LICENSE_RATE_LIMIT = 101;
    int ACT_EVENT_LICENSE_PENDING = 102;
    int ACT_EVENT_TEST_EVENT = 103;
    int ACT_EVENT_CA_CERT = 104;
    int ACT_EVENT_VPN_START = 105;
    int ACT_EVENT_VPN_STOP = 106;
    int ACT_EVENT_VPN_FAILED = 107;
    int ACT_EVENT_CONFIG = 108;
    int ACT_EVENT_REGIONS = 109;
    int ACT_EVENT_INSTALL_VPN = 110;
    int ACT_EVENT_RESET_STATS = 111;
    int ACT_EVENT_SHOW_AD = 112;

	/**
	 * Receives one of the codes above. Register an implementation with ActAPI.setActEventHandler.
	 */
	public void actEvent(int event);
}
