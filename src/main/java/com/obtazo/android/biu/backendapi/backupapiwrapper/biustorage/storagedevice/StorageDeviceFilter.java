/*
 * Subclasses decide for each device in accept, and filter collects the accepted devices into a new
 * list.
 */
package com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storagedevice;

import java.util.ArrayList;

/**
* StorageDeviceFilter
* 
*/
public abstract class StorageDeviceFilter{
  public abstract boolean accept(IStorageDevice storageDevice);
  
  /**
   * Keeps input order and leaves the input list unchanged. An empty input gives an empty list, and
   * a null input throws NullPointerException in the for-each loop.
   */
  public ArrayList<IStorageDevice> filter(ArrayList<IStorageDevice> storageDevices){
	  ArrayList<IStorageDevice> ret = new ArrayList<IStorageDevice>();
	  for(IStorageDevice storageDevice:storageDevices){
		  if(accept(storageDevice)){
			  ret.add(storageDevice);
		  }
	  }
	  return ret;
  }
}
