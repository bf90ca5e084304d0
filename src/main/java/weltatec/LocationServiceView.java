/*
 * Java peer of a managed view with no Java callbacks of its own. Class loading registers it with
 * the Mono runtime. Each of the three standard View constructors lets the Android superclass build
 * the view first and then creates the managed object with the same arguments.
 */
package weltatec;

public class LocationServiceView
	extends BaseView
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("BiteSquad.Droid.LocationServiceView, BiteSquad.Droid", LocationServiceView.class, __md_methods);
	}


	public LocationServiceView (android.content.Context context)
	{
		super (context);
		if (getClass () == LocationServiceView.class)
			mono.android.TypeManager.Activate ("BiteSquad.Droid.LocationServiceView, BiteSquad.Droid", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
	}


	/**
	 * Layout inflation constructs views through this two-argument form, so a view declared in XML
	 * arrives here.
	 */
	public LocationServiceView (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
		if (getClass () == LocationServiceView.class)
			mono.android.TypeManager.Activate ("BiteSquad.Droid.LocationServiceView, BiteSquad.Droid", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attrs });
	}


	public LocationServiceView (android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr)
	{
		super (context, attrs, defStyleAttr);
		// The signature string lists managed parameter types in argument order, separated by
		// colons, so it must stay in step with the Object array.
		if (getClass () == LocationServiceView.class)
			mono.android.TypeManager.Activate ("BiteSquad.Droid.LocationServiceView, BiteSquad.Droid", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { context, attrs, defStyleAttr });
	}

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Clearing does nothing before the first reference is added, because the list is still null
	 * until then.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
