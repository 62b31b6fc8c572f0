package com.daltenix;

import org.json.JSONException;
import org.json.JSONObject;

public class DalteNixItemARFactory extends DalteNixItemFactory {
	private boolean instantiateARContents = true;
	
	public void setAutoInstantiateARContents(boolean instantiateARContents){
		this.instantiateARContents = instantiateARContents;
	}
	
	public boolean getAutoInstantiateARContents(){
		return instantiateARContents;
	}
	
	@Override
	protected DalteNixItem getItem(DalteNixCollection collection, JSONObject itemJSON) {
		DalteNixItem item = null;
		boolean isAR = false;
		try{
			// A missing or non-boolean "trackable" keeps isAR false and yields a plain
			// DalteNixItem.
			isAR = itemJSON.getBoolean("trackable");
		}catch(JSONException e){
			//ignore and keep as false
		}
		if(isAR){
			item =  new DalteNixItemAR(collection, itemJSON);
			// With auto-instantiation off, the caller must call instantiateContents on the AR
			// item.
			if(instantiateARContents)
				((DalteNixItemAR)item).instantiateContents();
		}else
			item =  new DalteNixItem(collection, itemJSON);
		return item;
	}

}
