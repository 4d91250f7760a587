package com.weltadex.dash.actclient;

import android.os.Build;

/**
 * Holds the settings passed to setActConfig and filled by getActConfig.
 */
public class ActConfig
{
  public boolean codec;
  public boolean network;
  public boolean packet_mode;
  public int obj_cache_policy; // cache control of retrieved objects
  public boolean ssl_accelerate; // enable or disable ssl acceleration
  public boolean direct; // direct connections flag
  public int prefetchers; // prefetch aggressiveness
  public boolean adblock; // enable or disable ad blocking
  public boolean adaptive_timeout; // adaptive timeout flag
  public String vaultPath; // MVPN vault path
  public String objCachePath; // object cache path
  public String origCertsPath; // original certs path
  public String certPath; // certificates path
  public String dnsPath; // DNS file path
  public String codecID;  // codec identifier
  public String userAgent;  // User Agent
  public String device_name; // Device name
  public int registered; // Customer has registered flag
  public int utm_policy;
  public String accelerator; // current accelerator
  public String userName;
  public int vpn_port;
  public boolean secure;
  public String controlplane;
  public String vpnplane; 
  public int image_reduce_policy;
  public int video_reduce_policy;
  public String app_id;
  public String product_code;

  /**
   * device_name defaults to the device model. Every other field starts at false, 0 or null.
   */
  public ActConfig() {
	device_name = Build.MODEL;
  }

  /**
   * Lists only the fields up to accelerator; utm_policy and later fields are left out. registered
   * is printed under the label isRegistered. Each line is name, two tabs, value, CRLF.
   */
  @Override
  public String toString()
  {
    String s = "";

    s += "codec\t\t" + this.codec + "\r\n";
    s += "network\t\t" + this.network + "\r\n";
    s += "packet_mode\t\t" + this.packet_mode + "\r\n";
    s += "obj_cache_policy\t\t" + this.obj_cache_policy + "\r\n";
    s += "ssl_accelerate\t\t" + this.ssl_accelerate + "\r\n";
    s += "direct\t\t" + this.direct + "\r\n";
    s += "prefetchers\t\t" + this.prefetchers + "\r\n";
    s += "adblock\t\t" + this.adblock + "\r\n";
    s += "adaptive_timeout\t\t" + this.adaptive_timeout + "\r\n";
    s += "vaultPath\t\t" + this.vaultPath + "\r\n";
    s += "objCachePath\t\t" + this.objCachePath + "\r\n";
    s += "origCertsPath\t\t" + this.origCertsPath + "\r\n";
    s += "certPath\t\t" + this.certPath + "\r\n";
    s += "dnsPath\t\t" + this.dnsPath + "\r\n";
    s += "codecID\t\t" + this.codecID + "\r\n";
    s += "userAgent\t\t" + this.userAgent + "\r\n";
    s += "device_name\t\t" + this.device_name + "\r\n";
    s += "isRegistered\t\t" + this.registered + "\r\n";
    s += "accelerator\t\t" + this.accelerator + "\r\n";

    return s;
  }
}
