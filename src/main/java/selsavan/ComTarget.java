/*
 * Describes a network endpoint by network, area, name and IPv4 address, read from and written back
 * to a "network,area,name,a.b.c.d" line. A static target count bounds construction, gives new
 * targets their index and limits how much of a list sort reorders.
 */
package selsavan;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class ComTarget {
  public String network;
  public String area;
  public String name;
  public InetAddress address;
  public int index;
  static int targets = 0;
  static final int MAXTARGETS = 200;

  ComTarget() {
    network = null;
    area = null;
    name = null;
    address = null;
    index = -1;
  }
  
  ComTarget(String netName, String areaName, String id, InetAddress ipAddress) {
    // At or above MAXTARGETS, the fields keep Java defaults: null strings, a null address and
    // index 0.
    if (targets < MAXTARGETS) {
      network = netName;
      area = areaName;
      name = id;
      address = ipAddress;
      // Takes the current static count; this constructor does not change that count.
      index = targets;
    }
  }
  
  public String getPathAsString() {
    return network+","+area+","+name+","+address.getHostAddress();
  }
  
  @Override
  public String toString() {
    return name + "  (" + address.getHostAddress() + ")";
  }
  
  static public ComTarget parseString(String s) {
    String[] param = {null, null, null, null};
    for (int j=0; j<3; j++) {
      int i = s.indexOf(",");
      if (i==0) {
        param[j] = "?";
        s = s.substring(1,s.length());
      }
      else if (i > 0) {
        param[j] = s.substring(0,i);
        s = s.substring(i+1,s.length());
      }
      else return null;
    }
      
    if (s.length() > 0) {
      InetAddress address = toInetAddress(s);
      if (address != null) {
        return new ComTarget(param[0], param[1], param[2], address);
      }
    }
    return null;  
  }
  
  
  static public InetAddress toInetAddress(String s) {
    byte[] bytes = {0,0,0,0};
    for (int j=0; j<3; j++) {
      int i = s.indexOf(".");
      if (i>0) {
        try {
          // Each part is cast to a byte, so values wrap: "300" becomes 44.
          bytes[j] = (byte) Integer.parseInt(s.substring(0,i));
        }
        catch (NumberFormatException nfe) {
          return null;
        }
        s = s.substring(i+1,s.length());
      }
      else return null;
    }
    if (s.length() > 0) {
      try {
        bytes[3] = (byte) Integer.parseInt(s);
      }
      catch (NumberFormatException nfe) {
        return null;
      }
      try {
        // getByAddress with four bytes builds the address without any name lookup.
        return InetAddress.getByAddress(bytes);
      }
      catch(UnknownHostException uhe) {
        return null;
      }
    }
   return null; 
  }
  
  
  //--- Sort target list by network, area  --------------  
  static public ComTarget[] sort( ComTarget[] list ) {
    boolean changed;
    do {
      changed = false;
      String s1;
      String s2;
      // Bubble sort over only the first targets entries, by network and then area; equal pairs are
      // not swapped, so it ends after a pass with no swap.
      for (int i=0; i<targets-1; i++) {
        s1 = list[i].network;
        s2 = list[i+1].network;
        if (s2.compareTo(s1)<0) {
          swap(list, i, i+1);
          changed = true;
        }
        else if (s2.compareTo(s1)==0) {
          s1 = list[i].area;
          s2 = list[i+1].area;
          if (s2.compareTo(s1)<0) {
            swap(list, i, i+1);
            changed = true;
          }         
        }
      }
    } while(changed);
  
    for(int i=0; i<targets; i++) {
      // Renumbers index to match the new positions.
      list[i].index = i;
    }
    
    return list;
  }
  
  static public void swap(ComTarget[] list, int i, int j) {
    ComTarget temp = list[i];
    list[i] = list[j];
    list[j] = temp;
  }
  
   
  
}
