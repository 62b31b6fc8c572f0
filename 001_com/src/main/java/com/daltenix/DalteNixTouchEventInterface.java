package com.daltenix;

/**
 * @hide
 */
public class DalteNixTouchEventInterface {
	/**
	 * Each callback receives the content concerned: touch entering it, leaving it, pressing and
	 * releasing.
	 */
	public interface OnTouchEventListener{
		/** Called when touchfinder starts on a content */
		public void onTouchIn(DalteNixContent c);
		/** Called when touchfinder moves out of the content */
		public void onTouchOut(DalteNixContent c);
		/** When the screen is touched */
		public void onTouchDown(DalteNixContent c);
		/** When the screen is released */
		public void onTouchUp(DalteNixContent c);
	}
	
	public interface OnContentClickListener{
		public void onClick(DalteNixContent c);
	}
	
	
}
