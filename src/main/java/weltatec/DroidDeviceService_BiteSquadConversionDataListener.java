/*
 * Receives AppsFlyer attribution and install-conversion callbacks and hands each one to managed
 * code. The static block registers the class and its four native methods with the Mono runtime,
 * and the constructor creates the managed peer. Every listener method passes its map or message
 * unchanged to the native method of the same name. Java keeps no result or state apart from the
 * reference list.
 */
package weltatec;

public class DroidDeviceService_BiteSquadConversionDataListener
	implements
		mono.android.IGCUserPeer,
		com.appsflyer.AppsFlyerConversionListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each entry holds the native method name, its JNI signature and the managed handler that
		// binds it, separated by colons and ended by a newline. The runtime links each entry by
		// name and signature, so an entry must match its native declaration exactly.
		__md_methods = 
			"n_onAppOpenAttribution:(Ljava/util/Map;)V:GetOnAppOpenAttribution_Ljava_util_Map_Handler:Com.Appsflyer.IAppsFlyerConversionListenerInvoker, AppsFlyerSDK.Droid\n" +
			"n_onAttributionFailure:(Ljava/lang/String;)V:GetOnAttributionFailure_Ljava_lang_String_Handler:Com.Appsflyer.IAppsFlyerConversionListenerInvoker, AppsFlyerSDK.Droid\n" +
			"n_onInstallConversionDataLoaded:(Ljava/util/Map;)V:GetOnInstallConversionDataLoaded_Ljava_util_Map_Handler:Com.Appsflyer.IAppsFlyerConversionListenerInvoker, AppsFlyerSDK.Droid\n" +
			"n_onInstallConversionFailure:(Ljava/lang/String;)V:GetOnInstallConversionFailure_Ljava_lang_String_Handler:Com.Appsflyer.IAppsFlyerConversionListenerInvoker, AppsFlyerSDK.Droid\n" +
			"";
		mono.android.Runtime.register ("BiteSquad.Droid.DroidDeviceService+BiteSquadConversionDataListener, BiteSquad.Droid", DroidDeviceService_BiteSquadConversionDataListener.class, __md_methods);
	}


	public DroidDeviceService_BiteSquadConversionDataListener ()
	{
		super ();
		// The empty signature and empty argument array select the managed peer's parameterless
		// constructor.
		if (getClass () == DroidDeviceService_BiteSquadConversionDataListener.class)
			mono.android.TypeManager.Activate ("BiteSquad.Droid.DroidDeviceService+BiteSquadConversionDataListener, BiteSquad.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onAppOpenAttribution (java.util.Map map)
	{
		n_onAppOpenAttribution (map);
	}

	private native void n_onAppOpenAttribution (java.util.Map map);


	public void onAttributionFailure (java.lang.String message)
	{
		n_onAttributionFailure (message);
	}

	private native void n_onAttributionFailure (java.lang.String message);


	public void onInstallConversionDataLoaded (java.util.Map map)
	{
		n_onInstallConversionDataLoaded (map);
	}

	private native void n_onInstallConversionDataLoaded (java.util.Map map);


	public void onInstallConversionFailure (java.lang.String message)
	{
		n_onInstallConversionFailure (message);
	}

	private native void n_onInstallConversionFailure (java.lang.String message);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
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
