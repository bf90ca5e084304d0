/*
 * Java peer of a managed restaurant menu screen. The static block registers the class with the
 * Mono runtime along with eleven native methods: the resume and pause lifecycle overrides plus
 * nine click handlers. Each public method forwards its view argument, or nothing, to the matching
 * native method. The two constructors create the managed object only when the class is not
 * subclassed, and the reference list keeps Java objects reachable for the managed side.
 */
package weltatec;

public class RestaurantMenuActivity
	extends FullScreenActivity
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		// The runtime binds each entry by name and JNI signature to a native declaration below and
		// to a method in the managed type, so all three must agree when a handler is added or
		// renamed.
		__md_methods = 
			"n_onResume:()V:GetOnResumeHandler\n" +
			"n_onPause:()V:GetOnPauseHandler\n" +
			"n_OnBackClicked:(Landroid/view/View;)V:__export__\n" +
			"n_OnShyHeaderBackgroundClicked:(Landroid/view/View;)V:__export__\n" +
			"n_OnMenuSectionHeadingClicked:(Landroid/view/View;)V:__export__\n" +
			"n_OnRestaurantInfoImageClicked:(Landroid/view/View;)V:__export__\n" +
			"n_OnEstimatedCompletedTimeClicked:(Landroid/view/View;)V:__export__\n" +
			"n_OnViewMoreMenusClicked:(Landroid/view/View;)V:__export__\n" +
			"n_OnMenuNameDropDownClicked:(Landroid/view/View;)V:__export__\n" +
			"n_OnViewCartButtonClicked:(Landroid/view/View;)V:__export__\n" +
			"n_OnMenuItemClicked:(Landroid/view/View;)V:__export__\n" +
			"";
		mono.android.Runtime.register ("BiteSquad.Droid.RestaurantMenuActivity, BiteSquad.Droid", RestaurantMenuActivity.class, __md_methods);
	}


	public RestaurantMenuActivity ()
	{
		super ();
		if (getClass () == RestaurantMenuActivity.class)
			mono.android.TypeManager.Activate ("BiteSquad.Droid.RestaurantMenuActivity, BiteSquad.Droid", "", this, new java.lang.Object[] {  });
	}

	public RestaurantMenuActivity (int p0)
	{
		super (p0);
		if (getClass () == RestaurantMenuActivity.class)
			mono.android.TypeManager.Activate ("BiteSquad.Droid.RestaurantMenuActivity, BiteSquad.Droid", "System.Int32, mscorlib", this, new java.lang.Object[] { p0 });
	}


	/**
	 * This override calls only the native method, so the superclass onResume that Android requires
	 * has to be invoked from the managed side.
	 */
	public void onResume ()
	{
		n_onResume ();
	}

	private native void n_onResume ();


	/**
	 * As with onResume, the superclass call that Android requires is left to the managed
	 * implementation.
	 */
	public void onPause ()
	{
		n_onPause ();
	}

	private native void n_onPause ();


	/**
	 * Every click handler passes the clicked view through unchanged with no null check, so any
	 * view argument, including null, reaches managed code exactly as received.
	 */
	public void OnBackClicked (android.view.View view)
	{
		n_OnBackClicked (view);
	}

	private native void n_OnBackClicked (android.view.View view);


	public void OnShyHeaderBackgroundClicked (android.view.View view)
	{
		n_OnShyHeaderBackgroundClicked (view);
	}

	private native void n_OnShyHeaderBackgroundClicked (android.view.View view);


	public void OnMenuSectionHeadingClicked (android.view.View view)
	{
		n_OnMenuSectionHeadingClicked (view);
	}

	private native void n_OnMenuSectionHeadingClicked (android.view.View view);


	public void OnRestaurantInfoImageClicked (android.view.View view)
	{
		n_OnRestaurantInfoImageClicked (view);
	}

	private native void n_OnRestaurantInfoImageClicked (android.view.View view);


	public void OnEstimatedCompletedTimeClicked (android.view.View view)
	{
		n_OnEstimatedCompletedTimeClicked (view);
	}

	private native void n_OnEstimatedCompletedTimeClicked (android.view.View view);


	public void OnViewMoreMenusClicked (android.view.View view)
	{
		n_OnViewMoreMenusClicked (view);
	}

	private native void n_OnViewMoreMenusClicked (android.view.View view);


	public void OnMenuNameDropDownClicked (android.view.View view)
	{
		n_OnMenuNameDropDownClicked (view);
	}

	private native void n_OnMenuNameDropDownClicked (android.view.View view);


	public void OnViewCartButtonClicked (android.view.View view)
	{
		n_OnViewCartButtonClicked (view);
	}

	private native void n_OnViewCartButtonClicked (android.view.View view);


	public void OnMenuItemClicked (android.view.View view)
	{
		n_OnMenuItemClicked (view);
	}

	private native void n_OnMenuItemClicked (android.view.View view);

	private java.util.ArrayList refList;
	/**
	 * The list is allocated lazily on the first added reference and then grows with each add,
	 * including duplicates, until monodroidClearReferences empties it.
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
