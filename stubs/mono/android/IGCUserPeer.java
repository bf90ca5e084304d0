// Stand-in for the managed (Xamarin/.NET for Android) runtime, which is a host not rebuilt here.
package mono.android;

/**
 * Implemented by every Java peer of a managed object.
 */
public interface IGCUserPeer
{
	/** Keeps obj alive while the managed peer refers to it. */
	void monodroidAddReference (Object obj);

	/** Drops the references kept by monodroidAddReference. */
	void monodroidClearReferences ();
}
