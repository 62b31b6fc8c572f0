package com.daltenix;

/**
 * Listener type of the camera's new-frame listeners list.
 */
interface OnNewFrameReceived {
}
