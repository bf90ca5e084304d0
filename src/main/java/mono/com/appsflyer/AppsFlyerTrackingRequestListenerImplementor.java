/*
 * Bridges a Java listener interface into the Mono managed runtime: each callback forwards its
 * arguments to a native method that the runtime binds to managed handlers registered when the
 * class loads. Construction activates the matching managed object, and a reference list holds Java
 * objects alive for managed code until cleared.
 */
package mono.com.appsflyer;

public class AppsFlyerTrackingRequestListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.appsflyer.AppsFlyerTrackingRequestListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each newline-terminated entry pairs a native method name and JNI signature with a
		// handler lookup and the managed type that provides it.
		__md_methods = 
			"n_onTrackingRequestFailure:(Ljava/lang/String;)V:GetOnTrackingRequestFailure_Ljava_lang_String_Handler:Com.Appsflyer.IAppsFlyerTrackingRequestListenerInvoker, AppsFlyerSDK.Droid\n" +
			"n_onTrackingRequestSuccess:()V:GetOnTrackingRequestSuccessHandler:Com.Appsflyer.IAppsFlyerTrackingRequestListenerInvoker, AppsFlyerSDK.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Appsflyer.IAppsFlyerTrackingRequestListenerImplementor, AppsFlyerSDK.Droid", AppsFlyerTrackingRequestListenerImplementor.class, __md_methods);
	}
	
	public AppsFlyerTrackingRequestListenerImplementor () {
		super ();
		// Only exact instances activate here, so subclasses can activate their own managed type
		// instead.
		if (getClass () == AppsFlyerTrackingRequestListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Appsflyer.IAppsFlyerTrackingRequestListenerImplementor, AppsFlyerSDK.Droid", "", this, new java.lang.Object[] {  });
	}
	
	public void onTrackingRequestFailure (java.lang.String p0)
	{
		n_onTrackingRequestFailure (p0);
	}
	
	private native void n_onTrackingRequestFailure (java.lang.String p0);
	
	
	public void onTrackingRequestSuccess ()
	{
		n_onTrackingRequestSuccess ();
	}
	
	private native void n_onTrackingRequestSuccess ();
	
	
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// Created lazily, so instances that never hold references allocate no list.
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}
	
	public void monodroidClearReferences ()
	{
		// A null list means nothing was ever added, so there is nothing to clear.
		if (refList != null)
			refList.clear ();
	}
}
