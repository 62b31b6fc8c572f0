/*
 * Callbacks an activity implements to receive loading progress, resource-unpacking completion, GL
 * surface creation and post-create notifications.
 */
package cc.midevia;

public interface OFActivity {
	public void onLoadPercent(float percent);
	public void onUnpackingResourcesDone();
	public void onGLSurfaceCreated();
	public void onPostCreate();
}
