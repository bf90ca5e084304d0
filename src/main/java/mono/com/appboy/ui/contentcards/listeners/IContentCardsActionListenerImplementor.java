/*
 * Connects the Content Cards action listener interface to managed code through the Mono runtime.
 * Each interface callback passes its arguments unchanged to a matching native method, which the
 * runtime binds through the registration in the static block. The constructor creates the managed
 * peer, and the reference list keeps Java objects reachable for as long as the managed side needs
 * them.
 */
package mono.com.appboy.ui.contentcards.listeners;

public class IContentCardsActionListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.appboy.ui.contentcards.listeners.IContentCardsActionListener
{
	public static final String __md_methods;
	static {
		// Each line gives a native method name, its JNI signature, the managed handler getter, and
		// the invoker type with its assembly, ended by a newline; the empty string closes the
		// list.
		__md_methods = 
			"n_onContentCardClicked:(Landroid/content/Context;Lcom/appboy/models/cards/Card;Lcom/appboy/ui/actions/IAction;)Z:GetOnContentCardClicked_Landroid_content_Context_Lcom_appboy_models_cards_Card_Lcom_appboy_ui_actions_IAction_Handler:Com.Appboy.UI.Contentcards.Listeners.IContentCardsActionListenerInvoker, AppboyPlatform.AndroidBinding\n" +
			"n_onContentCardDismissed:(Landroid/content/Context;Lcom/appboy/models/cards/Card;)V:GetOnContentCardDismissed_Landroid_content_Context_Lcom_appboy_models_cards_Card_Handler:Com.Appboy.UI.Contentcards.Listeners.IContentCardsActionListenerInvoker, AppboyPlatform.AndroidBinding\n" +
			"";
		mono.android.Runtime.register ("Com.Appboy.UI.Contentcards.Listeners.IContentCardsActionListenerImplementor, AppboyPlatform.AndroidBinding", IContentCardsActionListenerImplementor.class, __md_methods);
	}


	public IContentCardsActionListenerImplementor ()
	{
		super ();
		// Activation runs only for this exact class, so a subclass skips it here and can activate
		// under its own managed type name.
		if (getClass () == IContentCardsActionListenerImplementor.class) {
			mono.android.TypeManager.Activate ("Com.Appboy.UI.Contentcards.Listeners.IContentCardsActionListenerImplementor, AppboyPlatform.AndroidBinding", "", this, new java.lang.Object[] {});
		}
	}


	public boolean onContentCardClicked (android.content.Context p0, com.appboy.models.cards.Card p1, com.appboy.ui.actions.IAction p2)
	{
		// The managed handler's boolean is returned unchanged to the caller.
		return n_onContentCardClicked (p0, p1, p2);
	}

	private native boolean n_onContentCardClicked (android.content.Context p0, com.appboy.models.cards.Card p1, com.appboy.ui.actions.IAction p2);


	public void onContentCardDismissed (android.content.Context p0, com.appboy.models.cards.Card p1)
	{
		n_onContentCardDismissed (p0, p1);
	}

	private native void n_onContentCardDismissed (android.content.Context p0, com.appboy.models.cards.Card p1);

	private java.util.ArrayList refList;
	/**
	 * The list is created on the first add and accepts duplicates and nulls, holding each object
	 * strongly until monodroidClearReferences empties it.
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
