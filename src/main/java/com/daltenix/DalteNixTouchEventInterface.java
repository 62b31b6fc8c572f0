package com.daltenix;

/**
 * Holder for the listener interfaces used by DalteNixTrackingContent. A touch-up event calls
 * onTouchUp and then onClick, so both listeners fire on release.
 */
public class DalteNixTouchEventInterface {
	/**
	 * Used to detect when a content has been clicked.
	 */
	public interface OnContentClickListener {
		
		/**
		 * Called when the content is clicked.
		 * @param content the DalteNixTrackingContent that has been clicked
		 */
		void onClick(DalteNixTrackingContent content);
	}
	
	/**
	 * Used to receive the touch events on a content.
	 */
	public interface OnTouchEventListener {
		/**
		 * OnTouchIn - touch in event on the content
		 * @param content the DalteNixTrackingContent of the event
		 */
		void onTouchIn(DalteNixTrackingContent content);

		/**
		 * OnTouchOut - touch out event on the content
		 * @param content the DalteNixTrackingContent of the event
		 */
		void onTouchOut(DalteNixTrackingContent content);

		/**
		 * OnTouchDown - touch down event on the content
		 * @param content the DalteNixTrackingContent of the event
		 */
		void onTouchDown(DalteNixTrackingContent content);

		/**
		 * OnTouchUp - touch up event on the content
		 * @param content the DalteNixTrackingContent of the event
		 */
		void onTouchUp(DalteNixTrackingContent content);

	} 
	
}
