/*
 * Wraps the dispatch of one touch or click event for a single content object in a Runnable, so the
 * listener calls can run later. Each run first calls the listener stored on the content, then the
 * SDK-wide listener from CraftARSDK, and skips either one when it is null. The content itself is
 * dereferenced without a check, so it must not be null. The four touch runnables share one
 * listener interface and differ only in the callback they call, while ClickRunnable uses the
 * separate click listener.
 */
package com.daltenix;

class TouchEventRunnables
{
	/**
	 * Class implementing the call for the OnTouchDown 
	 */
	public static class TouchDownRunnable implements Runnable {
		/**
		 * Set by the constructor and passed as the argument to both listeners.
		 */
		DalteNixContent mTouchedContent;	

		TouchDownRunnable(DalteNixContent content) 
		{
			mTouchedContent = content;
		}

		@Override
		public void run() 
		{
			// The content's own listener is called before the SDK-wide one, so per-content
			// handlers see the event first.
			if(mTouchedContent.mTouchEventListener != null)
				mTouchedContent.mTouchEventListener.onTouchDown(mTouchedContent);

			// The SDK-wide listener is read when run executes, not when the runnable is built, so
			// a listener set or cleared in between takes effect.
			DalteNixTouchEventInterface.OnTouchEventListener sdkTouchEventListener =
					CraftARSDK.getContentTouchListener();
			if(sdkTouchEventListener != null)
				sdkTouchEventListener.onTouchDown(mTouchedContent);
		}
	}

	/**
	 * Class implementing the call for the OnTouchUp
	 */
	public static class TouchUpRunnable implements Runnable {
		DalteNixContent mTouchedContent;

		TouchUpRunnable(DalteNixContent content) 
		{
			mTouchedContent = content;
		}

		@Override
		public void run() 
		{
			if(mTouchedContent.mTouchEventListener != null)
				mTouchedContent.mTouchEventListener.onTouchUp(mTouchedContent);

			DalteNixTouchEventInterface.OnTouchEventListener sdkTouchEventListener =
					CraftARSDK.getContentTouchListener();
			if(sdkTouchEventListener != null)
				sdkTouchEventListener.onTouchUp(mTouchedContent);

		}
	}
	
	/**
	 * class implementing the call for the touch in event
	 *
	 */
	public static class TouchInRunnable implements Runnable {
		DalteNixContent mTouchedContent;
		
		TouchInRunnable(DalteNixContent content)
		{
			mTouchedContent = content;
		}

		@Override
		public void run()
		{
			if(mTouchedContent.mTouchEventListener != null)
				mTouchedContent.mTouchEventListener.onTouchIn(mTouchedContent);

			DalteNixTouchEventInterface.OnTouchEventListener sdkTouchEventListener =
					CraftARSDK.getContentTouchListener();
			if(sdkTouchEventListener != null)
				sdkTouchEventListener.onTouchIn(mTouchedContent);
		}
	}
	
	/**
	 * class implementing the call for the touchout event
	 *
	 */
	public static class TouchOutRunnable implements Runnable {
		DalteNixContent mTouchedContent;
		
		TouchOutRunnable(DalteNixContent content)
		{
			mTouchedContent = content;
		}

		@Override
		public void run()
		{
			if(mTouchedContent.mTouchEventListener != null)
				mTouchedContent.mTouchEventListener.onTouchOut(mTouchedContent);

			DalteNixTouchEventInterface.OnTouchEventListener sdkTouchEventListener =
					CraftARSDK.getContentTouchListener();
			if(sdkTouchEventListener != null)
				sdkTouchEventListener.onTouchOut(mTouchedContent);
		}
	}

	/**
	 * class implementing the call for the onClick event
	 *
	 */
	public static class ClickRunnable implements Runnable {
		DalteNixContent mClickedContent;
		
		ClickRunnable(DalteNixContent content)
		{
			mClickedContent = content;
		}

		@Override
		public void run()
		{
			//Call listener for the content
			if(mClickedContent.mClickListener != null)
				mClickedContent.mClickListener.onClick(mClickedContent);
			
			// Click dispatch reads the separate click listener instead of the touch listener, in
			// the same content-first, then-SDK order.
			DalteNixTouchEventInterface.OnContentClickListener sdkClickEventListener =
					CraftARSDK.getContentClickListener();
			if(sdkClickEventListener != null)
				sdkClickEventListener.onClick(mClickedContent);
		}
	}
	
	
}
