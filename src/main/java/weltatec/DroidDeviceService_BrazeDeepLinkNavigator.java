/*
 * Routes Appboy in-app navigation requests to managed code. The navigator interface's two methods,
 * one for the news feed and one for a URI action, each forward their context and action object to
 * a native method that the static block registers with the Mono runtime. The constructor creates
 * the managed peer, and the reference list holds Java objects the managed side wants kept
 * reachable.
 */
package weltatec;

public class DroidDeviceService_BrazeDeepLinkNavigator
	implements
		mono.android.IGCUserPeer,
		com.appboy.IAppboyNavigator
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_gotoNewsFeed:(Landroid/content/Context;Lcom/appboy/ui/actions/NewsfeedAction;)V:GetGotoNewsFeed_Landroid_content_Context_Lcom_appboy_ui_actions_NewsfeedAction_Handler:Com.Appboy.IAppboyNavigatorInvoker, AppboyPlatform.AndroidBinding\n" +
			"n_gotoUri:(Landroid/content/Context;Lcom/appboy/ui/actions/UriAction;)V:GetGotoUri_Landroid_content_Context_Lcom_appboy_ui_actions_UriAction_Handler:Com.Appboy.IAppboyNavigatorInvoker, AppboyPlatform.AndroidBinding\n" +
			"";
		mono.android.Runtime.register ("BiteSquad.Droid.DroidDeviceService+BrazeDeepLinkNavigator, BiteSquad.Droid", DroidDeviceService_BrazeDeepLinkNavigator.class, __md_methods);
	}


	public DroidDeviceService_BrazeDeepLinkNavigator ()
	{
		super ();
		if (getClass () == DroidDeviceService_BrazeDeepLinkNavigator.class)
			mono.android.TypeManager.Activate ("BiteSquad.Droid.DroidDeviceService+BrazeDeepLinkNavigator, BiteSquad.Droid", "", this, new java.lang.Object[] {  });
	}


	public void gotoNewsFeed (android.content.Context context, com.appboy.ui.actions.NewsfeedAction action)
	{
		// The Java method does no work itself, so any choice of destination for the action is made
		// in the managed implementation.
		n_gotoNewsFeed (context, action);
	}

	private native void n_gotoNewsFeed (android.content.Context context, com.appboy.ui.actions.NewsfeedAction action);


	public void gotoUri (android.content.Context context, com.appboy.ui.actions.UriAction action)
	{
		n_gotoUri (context, action);
	}

	private native void n_gotoUri (android.content.Context context, com.appboy.ui.actions.UriAction action);

	private java.util.ArrayList refList;
	/**
	 * The list is created only when the first reference is added, so an object that never receives
	 * one allocates nothing.
	 */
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
