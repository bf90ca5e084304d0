/*
 * Activity built on FullScreenActivity whose Java side only forwards to a managed peer. The static
 * block registers it with the Mono runtime, and the constructors create the peer. After that,
 * onResume, onPause and eighteen click handlers each call a matching private native method.
 * Registration runs during class initialization, so it always comes before any instance exists.
 */
package weltatec;

public class CheckoutActivity
	extends weltatec.FullScreenActivity
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		// Only the two lifecycle entries use Get...Handler connectors; every click entry is
		// __export__. A click method's name, its table line and its native method must stay in
		// step.
		__md_methods = 
			"n_onResume:()V:GetOnResumeHandler\n" +
			"n_onPause:()V:GetOnPauseHandler\n" +
			"n_OnCloseButtonClicked:(Landroid/view/View;)V:__export__\n" +
			"n_OnPlaceOrderButtonClicked:(Landroid/view/View;)V:__export__\n" +
			"n_OnQuestionMarkClicked:(Landroid/view/View;)V:__export__\n" +
			"n_OnLinkTextClicked:(Landroid/view/View;)V:__export__\n" +
			"n_OnRestaurantNameClicked:(Landroid/view/View;)V:__export__\n" +
			"n_OnPaymentMethodClicked:(Landroid/view/View;)V:__export__\n" +
			"n_OnAddDeliveryInstructionsClicked:(Landroid/view/View;)V:__export__\n" +
			"n_OnEditAddressClicked:(Landroid/view/View;)V:__export__\n" +
			"n_OnPickNewAddressClicked:(Landroid/view/View;)V:__export__\n" +
			"n_OnChangeDeliveryTimeClicked:(Landroid/view/View;)V:__export__\n" +
			"n_OnAddEditRestaurantRequestClicked:(Landroid/view/View;)V:__export__\n" +
			"n_OnUnlimitedOfferClicked:(Landroid/view/View;)V:__export__\n" +
			"n_OnUnlimitedOfferInfoClicked:(Landroid/view/View;)V:__export__\n" +
			"n_OnFoodItemClicked:(Landroid/view/View;)V:__export__\n" +
			"n_OnFoodItemOptionButtonClicked:(Landroid/view/View;)V:__export__\n" +
			"n_OnPromoCodeClicked:(Landroid/view/View;)V:__export__\n" +
			"n_OnRemovePromoCodeClicked:(Landroid/view/View;)V:__export__\n" +
			"n_OnUndoButtonClicked:(Landroid/view/View;)V:__export__\n" +
			"";
		// Runs once at class initialization, before either constructor can run.
		mono.android.Runtime.register ("BiteSquad.Droid.CheckoutActivity, BiteSquad.Droid", CheckoutActivity.class, __md_methods);
	}


	public CheckoutActivity ()
	{
		super ();
		// Activation is skipped while a subclass is being built and left to that subclass's
		// constructor; a plain instance gets its managed peer here.
		if (getClass () == CheckoutActivity.class)
			mono.android.TypeManager.Activate ("BiteSquad.Droid.CheckoutActivity, BiteSquad.Droid", "", this, new java.lang.Object[] {  });
	}


	public CheckoutActivity (int p0)
	{
		// The int reaches FullScreenActivity's int constructor and, typed as System.Int32, the
		// managed constructor.
		super (p0);
		if (getClass () == CheckoutActivity.class)
			mono.android.TypeManager.Activate ("BiteSquad.Droid.CheckoutActivity, BiteSquad.Droid", "System.Int32, mscorlib", this, new java.lang.Object[] { p0 });
	}


	public void onResume ()
	{
		// Overridden again so this class's own native handler receives the callback; the Java body
		// makes no super call.
		n_onResume ();
	}

	private native void n_onResume ();


	public void onPause ()
	{
		n_onPause ();
	}

	private native void n_onPause ();


	/**
	 * Each On...Clicked method from here on is public, void and takes the clicked View, the shape
	 * an android:onClick layout attribute needs, and hands that View to its native counterpart.
	 */
	public void OnCloseButtonClicked (android.view.View p0)
	{
		n_OnCloseButtonClicked (p0);
	}

	private native void n_OnCloseButtonClicked (android.view.View p0);


	public void OnPlaceOrderButtonClicked (android.view.View p0)
	{
		// Every tap reaches the managed handler; the Java body neither filters nor delays repeats.
		n_OnPlaceOrderButtonClicked (p0);
	}

	private native void n_OnPlaceOrderButtonClicked (android.view.View p0);


	public void OnQuestionMarkClicked (android.view.View p0)
	{
		n_OnQuestionMarkClicked (p0);
	}

	private native void n_OnQuestionMarkClicked (android.view.View p0);


	public void OnLinkTextClicked (android.view.View p0)
	{
		n_OnLinkTextClicked (p0);
	}

	private native void n_OnLinkTextClicked (android.view.View p0);


	public void OnRestaurantNameClicked (android.view.View p0)
	{
		n_OnRestaurantNameClicked (p0);
	}

	private native void n_OnRestaurantNameClicked (android.view.View p0);


	public void OnPaymentMethodClicked (android.view.View p0)
	{
		n_OnPaymentMethodClicked (p0);
	}

	private native void n_OnPaymentMethodClicked (android.view.View p0);


	public void OnAddDeliveryInstructionsClicked (android.view.View p0)
	{
		n_OnAddDeliveryInstructionsClicked (p0);
	}

	private native void n_OnAddDeliveryInstructionsClicked (android.view.View p0);


	public void OnEditAddressClicked (android.view.View p0)
	{
		n_OnEditAddressClicked (p0);
	}

	private native void n_OnEditAddressClicked (android.view.View p0);


	public void OnPickNewAddressClicked (android.view.View p0)
	{
		n_OnPickNewAddressClicked (p0);
	}

	private native void n_OnPickNewAddressClicked (android.view.View p0);


	public void OnChangeDeliveryTimeClicked (android.view.View p0)
	{
		n_OnChangeDeliveryTimeClicked (p0);
	}

	private native void n_OnChangeDeliveryTimeClicked (android.view.View p0);


	public void OnAddEditRestaurantRequestClicked (android.view.View p0)
	{
		n_OnAddEditRestaurantRequestClicked (p0);
	}

	private native void n_OnAddEditRestaurantRequestClicked (android.view.View p0);


	public void OnUnlimitedOfferClicked (android.view.View p0)
	{
		n_OnUnlimitedOfferClicked (p0);
	}

	private native void n_OnUnlimitedOfferClicked (android.view.View p0);


	public void OnUnlimitedOfferInfoClicked (android.view.View p0)
	{
		n_OnUnlimitedOfferInfoClicked (p0);
	}

	private native void n_OnUnlimitedOfferInfoClicked (android.view.View p0);


	public void OnFoodItemClicked (android.view.View p0)
	{
		n_OnFoodItemClicked (p0);
	}

	private native void n_OnFoodItemClicked (android.view.View p0);


	public void OnFoodItemOptionButtonClicked (android.view.View p0)
	{
		n_OnFoodItemOptionButtonClicked (p0);
	}

	private native void n_OnFoodItemOptionButtonClicked (android.view.View p0);


	public void OnPromoCodeClicked (android.view.View p0)
	{
		n_OnPromoCodeClicked (p0);
	}

	private native void n_OnPromoCodeClicked (android.view.View p0);


	public void OnRemovePromoCodeClicked (android.view.View p0)
	{
		n_OnRemovePromoCodeClicked (p0);
	}

	private native void n_OnRemovePromoCodeClicked (android.view.View p0);


	/**
	 * Last of the click forwarders. A new one needs its own __export__ line in the table above as
	 * well as a native method.
	 */
	public void OnUndoButtonClicked (android.view.View p0)
	{
		n_OnUndoButtonClicked (p0);
	}

	private native void n_OnUndoButtonClicked (android.view.View p0);

	/**
	 * Lazily created list that keeps objects reachable for the managed side; it belongs to each
	 * instance, and clear empties it without setting it back to null.
	 */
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
