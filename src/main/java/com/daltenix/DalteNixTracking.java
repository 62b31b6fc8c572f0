/*
 * Abstract tracking contract: starting and stopping tracking, and adding, removing or clearing the
 * AR items it works with.
 */
package com.daltenix;

public abstract class DalteNixTracking {

	public abstract boolean startTracking();
	public abstract boolean stopTracking();
	public abstract void addItem(DalteNixItemAR item) throws CraftARSDKException;
	public abstract void removeItem(DalteNixItemAR item);
	public abstract void removeAllItems();

}
