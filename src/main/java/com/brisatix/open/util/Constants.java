/*
 * Holds a SOCKS host and port in static fields set together.
 */
package com.brisatix.open.util;

public class Constants
{
  public static String SOCKS_IP;
  public static int SOCKS_PORT;
  
  public static void setSocksIPAndPort(String IP,int port){
	  SOCKS_IP=IP;
	  SOCKS_PORT=port;
  }
}
