/*
 * Java-side peer of a managed view type. Loading the class registers it with the Mono runtime
 * under the managed type name. Each of the three standard View constructors builds the Android
 * view and then asks the runtime to create the matching managed object. The reference list keeps
 * Java objects reachable on the managed side's behalf.
 */
package weltatec;

public class CreateAccountView
	extends BaseView
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		// Empty because the class declares no native callbacks, so the runtime binds only the type
		// itself.
		__md_methods = 
			"";
		mono.android.Runtime.register ("BiteSquad.Droid.CreateAccountView, BiteSquad.Droid", CreateAccountView.class, __md_methods);
	}


	public CreateAccountView (android.content.Context context)
	{
		super (context);
		// The exact-class check skips activation for Java subclasses, which run their own
		// activation under their own type name.
		if (getClass () == CreateAccountView.class)
			mono.android.TypeManager.Activate ("BiteSquad.Droid.CreateAccountView, BiteSquad.Droid", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
	}


	public CreateAccountView (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
		if (getClass () == CreateAccountView.class)
			mono.android.TypeManager.Activate ("BiteSquad.Droid.CreateAccountView, BiteSquad.Droid", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attrs });
	}


	public CreateAccountView (android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr)
	{
		super (context, attrs, defStyleAttr);
		if (getClass () == CreateAccountView.class)
			mono.android.TypeManager.Activate ("BiteSquad.Droid.CreateAccountView, BiteSquad.Droid", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { context, attrs, defStyleAttr });
	}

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
