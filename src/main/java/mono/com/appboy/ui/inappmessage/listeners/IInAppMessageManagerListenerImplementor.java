/*
 * Connects the in-app message manager listener interface to managed code through the Mono runtime.
 * Every public callback is a one-line forwarder to a private native method with the same
 * parameters, and return values pass straight back to the caller. The static block must register
 * the class before any of those natives can run. Construction activates the managed peer. The
 * reference list holds Java objects alive for the managed side until it is cleared.
 */
package mono.com.appboy.ui.inappmessage.listeners;

public class IInAppMessageManagerListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.appboy.ui.inappmessage.listeners.IInAppMessageManagerListener
{
	public static final String __md_methods;
	static {
		// There are nine entries, in the same order as the forwarders below, each written as
		// native name, JNI signature, handler getter, then invoker type and assembly; for example,
		// "(Lcom/appboy/models/IInAppMessage;)Z" means one IInAppMessage argument and a boolean
		// result.
		__md_methods = 
			"n_afterInAppMessageViewClosed:(Lcom/appboy/models/IInAppMessage;)V:GetAfterInAppMessageViewClosed_Lcom_appboy_models_IInAppMessage_Handler:Com.Appboy.UI.Inappmessage.Listeners.IInAppMessageManagerListenerInvoker, AppboyPlatform.AndroidBinding\n" +
			"n_afterInAppMessageViewOpened:(Landroid/view/View;Lcom/appboy/models/IInAppMessage;)V:GetAfterInAppMessageViewOpened_Landroid_view_View_Lcom_appboy_models_IInAppMessage_Handler:Com.Appboy.UI.Inappmessage.Listeners.IInAppMessageManagerListenerInvoker, AppboyPlatform.AndroidBinding\n" +
			"n_beforeInAppMessageDisplayed:(Lcom/appboy/models/IInAppMessage;)Lcom/appboy/ui/inappmessage/InAppMessageOperation;:GetBeforeInAppMessageDisplayed_Lcom_appboy_models_IInAppMessage_Handler:Com.Appboy.UI.Inappmessage.Listeners.IInAppMessageManagerListenerInvoker, AppboyPlatform.AndroidBinding\n" +
			"n_beforeInAppMessageViewClosed:(Landroid/view/View;Lcom/appboy/models/IInAppMessage;)V:GetBeforeInAppMessageViewClosed_Landroid_view_View_Lcom_appboy_models_IInAppMessage_Handler:Com.Appboy.UI.Inappmessage.Listeners.IInAppMessageManagerListenerInvoker, AppboyPlatform.AndroidBinding\n" +
			"n_beforeInAppMessageViewOpened:(Landroid/view/View;Lcom/appboy/models/IInAppMessage;)V:GetBeforeInAppMessageViewOpened_Landroid_view_View_Lcom_appboy_models_IInAppMessage_Handler:Com.Appboy.UI.Inappmessage.Listeners.IInAppMessageManagerListenerInvoker, AppboyPlatform.AndroidBinding\n" +
			"n_onInAppMessageButtonClicked:(Lcom/appboy/models/IInAppMessage;Lcom/appboy/models/MessageButton;Lcom/appboy/ui/inappmessage/InAppMessageCloser;)Z:GetOnInAppMessageButtonClicked_Lcom_appboy_models_IInAppMessage_Lcom_appboy_models_MessageButton_Lcom_appboy_ui_inappmessage_InAppMessageCloser_Handler:Com.Appboy.UI.Inappmessage.Listeners.IInAppMessageManagerListenerInvoker, AppboyPlatform.AndroidBinding\n" +
			"n_onInAppMessageClicked:(Lcom/appboy/models/IInAppMessage;Lcom/appboy/ui/inappmessage/InAppMessageCloser;)Z:GetOnInAppMessageClicked_Lcom_appboy_models_IInAppMessage_Lcom_appboy_ui_inappmessage_InAppMessageCloser_Handler:Com.Appboy.UI.Inappmessage.Listeners.IInAppMessageManagerListenerInvoker, AppboyPlatform.AndroidBinding\n" +
			"n_onInAppMessageDismissed:(Lcom/appboy/models/IInAppMessage;)V:GetOnInAppMessageDismissed_Lcom_appboy_models_IInAppMessage_Handler:Com.Appboy.UI.Inappmessage.Listeners.IInAppMessageManagerListenerInvoker, AppboyPlatform.AndroidBinding\n" +
			"n_onInAppMessageReceived:(Lcom/appboy/models/IInAppMessage;)Z:GetOnInAppMessageReceived_Lcom_appboy_models_IInAppMessage_Handler:Com.Appboy.UI.Inappmessage.Listeners.IInAppMessageManagerListenerInvoker, AppboyPlatform.AndroidBinding\n" +
			"";
		// Registration happens in the static initializer so that it runs before any instance
		// exists; the native methods have no Java body, and calling one before it is bound raises
		// UnsatisfiedLinkError.
		mono.android.Runtime.register ("Com.Appboy.UI.Inappmessage.Listeners.IInAppMessageManagerListenerImplementor, AppboyPlatform.AndroidBinding", IInAppMessageManagerListenerImplementor.class, __md_methods);
	}


	public IInAppMessageManagerListenerImplementor ()
	{
		super ();
		// Only a direct instance of this class triggers activation here; a subclass bypasses this
		// branch so that its own constructor can activate with its own type name.
		if (getClass () == IInAppMessageManagerListenerImplementor.class) {
			mono.android.TypeManager.Activate ("Com.Appboy.UI.Inappmessage.Listeners.IInAppMessageManagerListenerImplementor, AppboyPlatform.AndroidBinding", "", this, new java.lang.Object[] {});
		}
	}


	public void afterInAppMessageViewClosed (com.appboy.models.IInAppMessage p0)
	{
		n_afterInAppMessageViewClosed (p0);
	}

	private native void n_afterInAppMessageViewClosed (com.appboy.models.IInAppMessage p0);


	public void afterInAppMessageViewOpened (android.view.View p0, com.appboy.models.IInAppMessage p1)
	{
		n_afterInAppMessageViewOpened (p0, p1);
	}

	private native void n_afterInAppMessageViewOpened (android.view.View p0, com.appboy.models.IInAppMessage p1);


	/**
	 * Whatever InAppMessageOperation the managed handler returns goes back as is; no default is
	 * put in its place, so a null result reaches the caller unchanged.
	 */
	public com.appboy.ui.inappmessage.InAppMessageOperation beforeInAppMessageDisplayed (com.appboy.models.IInAppMessage p0)
	{
		return n_beforeInAppMessageDisplayed (p0);
	}

	private native com.appboy.ui.inappmessage.InAppMessageOperation n_beforeInAppMessageDisplayed (com.appboy.models.IInAppMessage p0);


	public void beforeInAppMessageViewClosed (android.view.View p0, com.appboy.models.IInAppMessage p1)
	{
		n_beforeInAppMessageViewClosed (p0, p1);
	}

	private native void n_beforeInAppMessageViewClosed (android.view.View p0, com.appboy.models.IInAppMessage p1);


	public void beforeInAppMessageViewOpened (android.view.View p0, com.appboy.models.IInAppMessage p1)
	{
		n_beforeInAppMessageViewOpened (p0, p1);
	}

	private native void n_beforeInAppMessageViewOpened (android.view.View p0, com.appboy.models.IInAppMessage p1);


	/**
	 * The message, the clicked button and the closer are passed through untouched, and the
	 * handler's boolean is the return value.
	 */
	public boolean onInAppMessageButtonClicked (com.appboy.models.IInAppMessage p0, com.appboy.models.MessageButton p1, com.appboy.ui.inappmessage.InAppMessageCloser p2)
	{
		return n_onInAppMessageButtonClicked (p0, p1, p2);
	}

	private native boolean n_onInAppMessageButtonClicked (com.appboy.models.IInAppMessage p0, com.appboy.models.MessageButton p1, com.appboy.ui.inappmessage.InAppMessageCloser p2);


	public boolean onInAppMessageClicked (com.appboy.models.IInAppMessage p0, com.appboy.ui.inappmessage.InAppMessageCloser p1)
	{
		// Same pass-through as the button callback, minus the button argument.
		return n_onInAppMessageClicked (p0, p1);
	}

	private native boolean n_onInAppMessageClicked (com.appboy.models.IInAppMessage p0, com.appboy.ui.inappmessage.InAppMessageCloser p1);


	public void onInAppMessageDismissed (com.appboy.models.IInAppMessage p0)
	{
		n_onInAppMessageDismissed (p0);
	}

	private native void n_onInAppMessageDismissed (com.appboy.models.IInAppMessage p0);


	/**
	 * The boolean from managed code is returned directly, with no fallback value on this side.
	 */
	public boolean onInAppMessageReceived (com.appboy.models.IInAppMessage p0)
	{
		return n_onInAppMessageReceived (p0);
	}

	private native boolean n_onInAppMessageReceived (com.appboy.models.IInAppMessage p0);

	/**
	 * The list starts null and is created lazily, so a peer that never receives references
	 * allocates nothing.
	 */
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// Checking for null here lets the first add create the list; after that, every add
		// appends, including duplicates.
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		// Clearing keeps the same list instance for later adds, and calling it before any add does
		// nothing.
		if (refList != null)
			refList.clear ();
	}
}
