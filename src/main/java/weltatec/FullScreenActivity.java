package weltatec;

/**
 * Java peer of the managed BiteSquad.Droid.FullScreenActivity, the parent of the activities shown
 * full screen. It overrides nothing of its own, so every lifecycle and chat callback is still
 * forwarded by BaseActivity.
 */
public class FullScreenActivity
	extends weltatec.BaseActivity
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		// No entries: the table lists only this type's own overrides, and the ones its subclasses
		// rely on are already bound through BaseActivity's registration.
		__md_methods = 
			"";
		// Registered in the static initializer, so the binding exists before any constructor runs.
		mono.android.Runtime.register ("BiteSquad.Droid.FullScreenActivity, BiteSquad.Droid", FullScreenActivity.class, __md_methods);
	}


	public FullScreenActivity ()
	{
		super ();
		// True only when the exact type is being built; a subclass constructor activates its own
		// managed type instead.
		if (getClass () == FullScreenActivity.class)
			mono.android.TypeManager.Activate ("BiteSquad.Droid.FullScreenActivity, BiteSquad.Droid", "", this, new java.lang.Object[] {  });
	}


	public FullScreenActivity (int p0)
	{
		// The int goes unchanged to BaseActivity's int constructor.
		super (p0);
		// The int parameter is passed as the managed type System.Int32.
		if (getClass () == FullScreenActivity.class)
			mono.android.TypeManager.Activate ("BiteSquad.Droid.FullScreenActivity, BiteSquad.Droid", "System.Int32, mscorlib", this, new java.lang.Object[] { p0 });
	}

	/**
	 * Holds strong references for the managed side. They stay reachable as long as this activity
	 * does, until they are cleared.
	 */
	private java.util.ArrayList refList;
	/**
	 * Keeps referenced objects reachable from Java until cleared. The list is created lazily, on
	 * the first add.
	 */
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Empties the list but keeps it. Before any add, this does nothing.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
