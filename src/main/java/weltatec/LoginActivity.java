/*
 * Java peer of a managed login activity. The static block registers the class with the Mono
 * runtime together with five native methods: two lifecycle overrides and three button handlers.
 * Every public method forwards to its native counterpart, so all behaviour lives in managed code.
 * Either constructor creates the managed object only when this exact class is instantiated.
 */
package weltatec;

public class LoginActivity
	extends ActionBarActivity
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		// Get...Handler entries bind overrides of Java methods, here the lifecycle callbacks,
		// while __export__ entries bind methods the managed type exposes by name.
		__md_methods = 
			"n_onResume:()V:GetOnResumeHandler\n" +
			"n_onPause:()V:GetOnPauseHandler\n" +
			"n_OnLoginClicked:(Landroid/view/View;)V:__export__\n" +
			"n_OnForgotPasswordClicked:(Landroid/view/View;)V:__export__\n" +
			"n_OnCreateAccountClicked:(Landroid/view/View;)V:__export__\n" +
			"";
		mono.android.Runtime.register ("BiteSquad.Droid.LoginActivity, BiteSquad.Droid", LoginActivity.class, __md_methods);
	}


	public LoginActivity ()
	{
		super ();
		if (getClass () == LoginActivity.class)
			mono.android.TypeManager.Activate ("BiteSquad.Droid.LoginActivity, BiteSquad.Droid", "", this, new java.lang.Object[] {  });
	}

	public LoginActivity (int p0)
	{
		super (p0);
		if (getClass () == LoginActivity.class)
			mono.android.TypeManager.Activate ("BiteSquad.Droid.LoginActivity, BiteSquad.Droid", "System.Int32, mscorlib", this, new java.lang.Object[] { p0 });
	}


	/**
	 * This override calls only the native method, so the superclass onResume that Android requires
	 * must be invoked by the managed implementation.
	 */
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
	 * The public void method taking a View matches the form an android:onClick layout attribute
	 * needs, because the platform looks the handler up by name when the view is clicked.
	 */
	public void OnLoginClicked (android.view.View view)
	{
		n_OnLoginClicked (view);
	}

	private native void n_OnLoginClicked (android.view.View view);


	public void OnForgotPasswordClicked (android.view.View view)
	{
		n_OnForgotPasswordClicked (view);
	}

	private native void n_OnForgotPasswordClicked (android.view.View view);


	public void OnCreateAccountClicked (android.view.View view)
	{
		n_OnCreateAccountClicked (view);
	}

	private native void n_OnCreateAccountClicked (android.view.View view);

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
