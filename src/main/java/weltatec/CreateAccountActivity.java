/*
 * Activity on top of ActionBarActivity that registers itself with the Mono runtime and creates its
 * managed peer in the constructors. It then forwards onResume, onPause and one click handler to
 * private native methods.
 */
package weltatec;

public class CreateAccountActivity
	extends weltatec.ActionBarActivity
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onResume:()V:GetOnResumeHandler\n" +
			"n_onPause:()V:GetOnPauseHandler\n" +
			"n_OnCreateAccountClicked:(Landroid/view/View;)V:__export__\n" +
			"";
		mono.android.Runtime.register ("BiteSquad.Droid.CreateAccountActivity, BiteSquad.Droid", CreateAccountActivity.class, __md_methods);
	}


	public CreateAccountActivity ()
	{
		super ();
		// The peer is activated only for the exact class, so a subclass does not trigger it twice.
		if (getClass () == CreateAccountActivity.class)
			mono.android.TypeManager.Activate ("BiteSquad.Droid.CreateAccountActivity, BiteSquad.Droid", "", this, new java.lang.Object[] {  });
	}


	public CreateAccountActivity (int p0)
	{
		super (p0);
		if (getClass () == CreateAccountActivity.class)
			mono.android.TypeManager.Activate ("BiteSquad.Droid.CreateAccountActivity, BiteSquad.Droid", "System.Int32, mscorlib", this, new java.lang.Object[] { p0 });
	}


	public void onResume ()
	{
		n_onResume ();
	}

	private native void n_onResume ();


	public void onPause ()
	{
		n_onPause ();
	}

	private native void n_onPause ();


	/**
	 * Public, void and taking a View, which matches the __export__ entry in the table.
	 */
	public void OnCreateAccountClicked (android.view.View p0)
	{
		n_OnCreateAccountClicked (p0);
	}

	private native void n_OnCreateAccountClicked (android.view.View p0);

	private java.util.ArrayList refList;
	/**
	 * Keeps objects reachable for the managed side; the list appears on first use, and clear
	 * leaves it empty but allocated.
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
