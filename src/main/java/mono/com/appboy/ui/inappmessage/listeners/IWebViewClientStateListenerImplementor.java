/*
 * Connects the web view client state listener interface to managed code through the Mono runtime.
 * onPageFinished forwards to a native method that the static registration binds, the constructor
 * activates the managed peer, and the reference list holds Java objects for the managed side.
 */
package mono.com.appboy.ui.inappmessage.listeners;

public class IWebViewClientStateListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.appboy.ui.inappmessage.listeners.IWebViewClientStateListener
{
	public static final String __md_methods;
	static {
		// The single entry declares n_onPageFinished with signature "()V", meaning no arguments
		// and no return value.
		__md_methods = 
			"n_onPageFinished:()V:GetOnPageFinishedHandler:Com.Appboy.UI.Inappmessage.Listeners.IWebViewClientStateListenerInvoker, AppboyPlatform.AndroidBinding\n" +
			"";
		mono.android.Runtime.register ("Com.Appboy.UI.Inappmessage.Listeners.IWebViewClientStateListenerImplementor, AppboyPlatform.AndroidBinding", IWebViewClientStateListenerImplementor.class, __md_methods);
	}


	public IWebViewClientStateListenerImplementor ()
	{
		super ();
		// Only an exact instance of this class is activated here, which leaves activation to any
		// subclass's own type.
		if (getClass () == IWebViewClientStateListenerImplementor.class) {
			mono.android.TypeManager.Activate ("Com.Appboy.UI.Inappmessage.Listeners.IWebViewClientStateListenerImplementor, AppboyPlatform.AndroidBinding", "", this, new java.lang.Object[] {});
		}
	}


	public void onPageFinished ()
	{
		n_onPageFinished ();
	}

	private native void n_onPageFinished ();

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created on the first add and keeps each added object until
		// monodroidClearReferences runs.
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
