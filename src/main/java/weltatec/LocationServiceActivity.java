/*
 * Java peer of a managed activity with confirm and cancel button handlers. Class loading registers
 * it and its two native methods with the Mono runtime, and either constructor creates the matching
 * managed object. Each public click method passes the clicked view straight to its native
 * counterpart.
 */
package weltatec;

public class LocationServiceActivity
	extends FullScreenActivity
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		// The __export__ marker stands in place of a handler name for methods the managed type
		// exposes by name rather than as overrides of a Java method.
		__md_methods = 
			"n_OnConfirmButtonClicked:(Landroid/view/View;)V:__export__\n" +
			"n_OnCancelButtonClicked:(Landroid/view/View;)V:__export__\n" +
			"";
		mono.android.Runtime.register ("BiteSquad.Droid.LocationServiceActivity, BiteSquad.Droid", LocationServiceActivity.class, __md_methods);
	}


	public LocationServiceActivity ()
	{
		super ();
		if (getClass () == LocationServiceActivity.class)
			mono.android.TypeManager.Activate ("BiteSquad.Droid.LocationServiceActivity, BiteSquad.Droid", "", this, new java.lang.Object[] {  });
	}

	public LocationServiceActivity (int p0)
	{
		super (p0);
		// The int is passed to the superclass and boxed into the argument array, matching the
		// single System.Int32 in the signature string.
		if (getClass () == LocationServiceActivity.class)
			mono.android.TypeManager.Activate ("BiteSquad.Droid.LocationServiceActivity, BiteSquad.Droid", "System.Int32, mscorlib", this, new java.lang.Object[] { p0 });
	}


	public void OnConfirmButtonClicked (android.view.View view)
	{
		n_OnConfirmButtonClicked (view);
	}

	private native void n_OnConfirmButtonClicked (android.view.View view);


	public void OnCancelButtonClicked (android.view.View view)
	{
		n_OnCancelButtonClicked (view);
	}

	private native void n_OnCancelButtonClicked (android.view.View view);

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
