package weltatec;

/**
 * Java peer of the managed BiteSquad.Droid.BaseView, the parent of the app's own views. It
 * overrides no view methods, so nothing is listed for registration.
 */
public class BaseView
	extends android.widget.FrameLayout
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		// Registered in the static initializer so the binding exists before the first constructor
		// runs.
		mono.android.Runtime.register ("BiteSquad.Droid.BaseView, BiteSquad.Droid", BaseView.class, __md_methods);
	}


	/**
	 * Used when the view is created in code.
	 */
	public BaseView (android.content.Context context)
	{
		// super must run first in Java, so the managed peer is activated only after the
		// FrameLayout is built.
		super (context);
		// Only the exact class activates its managed peer here; a subclass constructor activates
		// its own managed type instead.
		if (getClass () == BaseView.class)
			mono.android.TypeManager.Activate ("BiteSquad.Droid.BaseView, BiteSquad.Droid", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
	}


	public BaseView (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
		// Two-argument form used when the view is inflated from layout with attributes.
		if (getClass () == BaseView.class)
			mono.android.TypeManager.Activate ("BiteSquad.Droid.BaseView, BiteSquad.Droid", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attrs });
	}


	/**
	 * The style form. defStyleAttr goes both to FrameLayout and to the managed constructor.
	 */
	public BaseView (android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr)
	{
		super (context, attrs, defStyleAttr);
		// Three parameter types are separated by colons in the same order as the argument array.
		if (getClass () == BaseView.class)
			mono.android.TypeManager.Activate ("BiteSquad.Droid.BaseView, BiteSquad.Droid", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { context, attrs, defStyleAttr });
	}

	/**
	 * Strong references kept for the managed peer. Only monodroidClearReferences lets go of them.
	 */
	private java.util.ArrayList refList;
	/**
	 * Keeps objects reachable from Java for the managed peer until cleared; the list is created
	 * lazily.
	 */
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Clears the entries without dropping the list. Before any add, this does nothing.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
