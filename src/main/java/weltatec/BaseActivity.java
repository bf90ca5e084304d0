/*
 * Abstract Android activity base whose Java side only hands work to a managed .NET peer in the
 * Mono runtime. A static block registers the class with a table of its native methods, and the
 * constructors create the managed peer. Every lifecycle, menu, permission, click and chat-listener
 * callback is then passed unchanged to a private native method that runs on the managed side.
 * Registration happens during class initialization, so it is done before any constructor or
 * callback runs. The refList pair lets the managed side keep Java objects alive with this
 * activity.
 */
package weltatec;

public abstract class BaseActivity
	extends androidx.appcompat.app.AppCompatActivity
	implements
		mono.android.IGCUserPeer,
		com.dranebex.core.listeners.KusChatListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each newline-terminated entry gives the native method name, its JNI signature, then the
		// managed connector. Chat-listener entries add the managed invoker type and assembly, and
		// __export__ marks a method bound by its exported name. The trailing empty string only
		// closes the concatenation, so a new callback needs both a line here and a matching native
		// method.
		__md_methods = 
			"n_onRequestPermissionsResult:(I[Ljava/lang/String;[I)V:GetOnRequestPermissionsResult_IarrayLjava_lang_String_arrayIHandler\n" +
			"n_onBackPressed:()V:GetOnBackPressedHandler\n" +
			"n_onResume:()V:GetOnResumeHandler\n" +
			"n_onPause:()V:GetOnPauseHandler\n" +
			"n_onCreate:(Landroid/os/Bundle;)V:GetOnCreate_Landroid_os_Bundle_Handler\n" +
			"n_onOptionsItemSelected:(Landroid/view/MenuItem;)Z:GetOnOptionsItemSelected_Landroid_view_MenuItem_Handler\n" +
			"n_OnNetworkUnavailableClicked:(Landroid/view/View;)V:__export__\n" +
			"n_onAgentIsTyping:(Ljava/lang/String;Lcom/dranebex/core/models/chat/KusTypingIndicator;)V:GetOnAgentIsTyping_Ljava_lang_String_Lcom_dranebex_core_models_chat_KusTypingIndicator_Handler:Com.Dranebex.Core.Listeners.IKusChatListenerInvoker, Dranebex.Core.Droid\n" +
			"n_onAgentJoined:(Ljava/lang/String;Lcom/dranebex/core/models/chat/KusUser;)V:GetOnAgentJoined_Ljava_lang_String_Lcom_dranebex_core_models_chat_KusUser_Handler:Com.Dranebex.Core.Listeners.IKusChatListenerInvoker, Dranebex.Core.Droid\n" +
			"n_onAssistantEnded:(Lcom/dranebex/core/models/chat/KusConversation;)V:GetOnAssistantEnded_Lcom_dranebex_core_models_chat_KusConversation_Handler:Com.Dranebex.Core.Listeners.IKusChatListenerInvoker, Dranebex.Core.Droid\n" +
			"n_onChatMessageReceived:(Ljava/lang/String;Lcom/dranebex/core/models/chat/KusChatMessage;)V:GetOnChatMessageReceived_Ljava_lang_String_Lcom_dranebex_core_models_chat_KusChatMessage_Handler:Com.Dranebex.Core.Listeners.IKusChatListenerInvoker, Dranebex.Core.Droid\n" +
			"n_onConversationCreated:(Lcom/dranebex/core/models/chat/KusConversation;)V:GetOnConversationCreated_Lcom_dranebex_core_models_chat_KusConversation_Handler:Com.Dranebex.Core.Listeners.IKusChatListenerInvoker, Dranebex.Core.Droid\n" +
			"n_onConversationEnded:(Lcom/dranebex/core/models/chat/KusConversation;)V:GetOnConversationEnded_Lcom_dranebex_core_models_chat_KusConversation_Handler:Com.Dranebex.Core.Listeners.IKusChatListenerInvoker, Dranebex.Core.Droid\n" +
			"n_onConversationMerged:(Lcom/dranebex/core/models/chat/KusConversation;Lcom/dranebex/core/models/chat/KusConversation;)V:GetOnConversationMerged_Lcom_dranebex_core_models_chat_KusConversation_Lcom_dranebex_core_models_chat_KusConversation_Handler:Com.Dranebex.Core.Listeners.IKusChatListenerInvoker, Dranebex.Core.Droid\n" +
			"n_onConversationUnended:(Lcom/dranebex/core/models/chat/KusConversation;)V:GetOnConversationUnended_Lcom_dranebex_core_models_chat_KusConversation_Handler:Com.Dranebex.Core.Listeners.IKusChatListenerInvoker, Dranebex.Core.Droid\n" +
			"n_onCustomerMerged:(Ljava/lang/String;)V:GetOnCustomerMerged_Ljava_lang_String_Handler:Com.Dranebex.Core.Listeners.IKusChatListenerInvoker, Dranebex.Core.Droid\n" +
			"n_onPreviewChanged:(Ljava/lang/String;Ljava/lang/String;)V:GetOnPreviewChanged_Ljava_lang_String_Ljava_lang_String_Handler:Com.Dranebex.Core.Listeners.IKusChatListenerInvoker, Dranebex.Core.Droid\n" +
			"n_onSatisfactionEventReceived:(Ljava/lang/String;Lcom/dranebex/core/models/chat/KusSatisfaction;)V:GetOnSatisfactionEventReceived_Ljava_lang_String_Lcom_dranebex_core_models_chat_KusSatisfaction_Handler:Com.Dranebex.Core.Listeners.IKusChatListenerInvoker, Dranebex.Core.Droid\n" +
			"n_onUnreadCountChange:(Ljava/lang/String;I)V:GetOnUnreadCountChange_Ljava_lang_String_IHandler:Com.Dranebex.Core.Listeners.IKusChatListenerInvoker, Dranebex.Core.Droid\n" +
			"";
		// Binds this Java class to its managed type name so the natives in the table resolve; it
		// runs once, when the class is first initialized.
		mono.android.Runtime.register ("BiteSquad.Droid.BaseActivity, BiteSquad.Droid", BaseActivity.class, __md_methods);
	}


	public BaseActivity ()
	{
		super ();
		// Only the exact class activates its peer here. For a subclass getClass() differs, so the
		// subclass constructor does it and the peer is not created twice.
		if (getClass () == BaseActivity.class)
			mono.android.TypeManager.Activate ("BiteSquad.Droid.BaseActivity, BiteSquad.Droid", "", this, new java.lang.Object[] {  });
	}


	public BaseActivity (int p0)
	{
		// Goes to AppCompatActivity's constructor that takes a content layout id; the same int
		// reaches the managed constructor, described by the System.Int32 type name.
		super (p0);
		if (getClass () == BaseActivity.class)
			mono.android.TypeManager.Activate ("BiteSquad.Droid.BaseActivity, BiteSquad.Droid", "System.Int32, mscorlib", this, new java.lang.Object[] { p0 });
	}


	public void onRequestPermissionsResult (int p0, java.lang.String[] p1, int[] p2)
	{
		// Grant results arrive as an array parallel to the permission names and are passed as
		// received. The Java body makes no super call, and neither does any forwarding method
		// below.
		n_onRequestPermissionsResult (p0, p1, p2);
	}

	private native void n_onRequestPermissionsResult (int p0, java.lang.String[] p1, int[] p2);


	public void onBackPressed ()
	{
		n_onBackPressed ();
	}

	private native void n_onBackPressed ();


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


	public void onCreate (android.os.Bundle p0)
	{
		// The Bundle is null on a first launch and non-null when the activity is recreated from
		// saved state; the managed side gets the same value.
		n_onCreate (p0);
	}

	private native void n_onCreate (android.os.Bundle p0);


	public boolean onOptionsItemSelected (android.view.MenuItem p0)
	{
		// The managed result is returned as is, so true tells Android the item was handled and
		// stops further menu dispatch.
		return n_onOptionsItemSelected (p0);
	}

	private native boolean n_onOptionsItemSelected (android.view.MenuItem p0);


	/**
	 * Public, void and taking one View, the shape a layout's android:onClick attribute can look up
	 * by name; its table entry is __export__.
	 */
	public void OnNetworkUnavailableClicked (android.view.View p0)
	{
		n_OnNetworkUnavailableClicked (p0);
	}

	private native void n_OnNetworkUnavailableClicked (android.view.View p0);


	/**
	 * This and the chat callbacks that follow implement the chat listener interface and forward
	 * their arguments untouched.
	 */
	public void onAgentIsTyping (java.lang.String p0, com.dranebex.core.models.chat.KusTypingIndicator p1)
	{
		n_onAgentIsTyping (p0, p1);
	}

	private native void n_onAgentIsTyping (java.lang.String p0, com.dranebex.core.models.chat.KusTypingIndicator p1);


	public void onAgentJoined (java.lang.String p0, com.dranebex.core.models.chat.KusUser p1)
	{
		n_onAgentJoined (p0, p1);
	}

	private native void n_onAgentJoined (java.lang.String p0, com.dranebex.core.models.chat.KusUser p1);


	public void onAssistantEnded (com.dranebex.core.models.chat.KusConversation p0)
	{
		n_onAssistantEnded (p0);
	}

	private native void n_onAssistantEnded (com.dranebex.core.models.chat.KusConversation p0);


	public void onChatMessageReceived (java.lang.String p0, com.dranebex.core.models.chat.KusChatMessage p1)
	{
		n_onChatMessageReceived (p0, p1);
	}

	private native void n_onChatMessageReceived (java.lang.String p0, com.dranebex.core.models.chat.KusChatMessage p1);


	public void onConversationCreated (com.dranebex.core.models.chat.KusConversation p0)
	{
		n_onConversationCreated (p0);
	}

	private native void n_onConversationCreated (com.dranebex.core.models.chat.KusConversation p0);


	public void onConversationEnded (com.dranebex.core.models.chat.KusConversation p0)
	{
		n_onConversationEnded (p0);
	}

	private native void n_onConversationEnded (com.dranebex.core.models.chat.KusConversation p0);


	public void onConversationMerged (com.dranebex.core.models.chat.KusConversation p0, com.dranebex.core.models.chat.KusConversation p1)
	{
		// The two conversations are passed in declaration order, matching the two-type signature
		// in the table entry.
		n_onConversationMerged (p0, p1);
	}

	private native void n_onConversationMerged (com.dranebex.core.models.chat.KusConversation p0, com.dranebex.core.models.chat.KusConversation p1);


	public void onConversationUnended (com.dranebex.core.models.chat.KusConversation p0)
	{
		n_onConversationUnended (p0);
	}

	private native void n_onConversationUnended (com.dranebex.core.models.chat.KusConversation p0);


	public void onCustomerMerged (java.lang.String p0)
	{
		n_onCustomerMerged (p0);
	}

	private native void n_onCustomerMerged (java.lang.String p0);


	public void onPreviewChanged (java.lang.String p0, java.lang.String p1)
	{
		n_onPreviewChanged (p0, p1);
	}

	private native void n_onPreviewChanged (java.lang.String p0, java.lang.String p1);


	public void onSatisfactionEventReceived (java.lang.String p0, com.dranebex.core.models.chat.KusSatisfaction p1)
	{
		n_onSatisfactionEventReceived (p0, p1);
	}

	private native void n_onSatisfactionEventReceived (java.lang.String p0, com.dranebex.core.models.chat.KusSatisfaction p1);


	public void onUnreadCountChange (java.lang.String p0, int p1)
	{
		// The count is a plain int and is forwarded with no range check in Java.
		n_onUnreadCountChange (p0, p1);
	}

	private native void n_onUnreadCountChange (java.lang.String p0, int p1);

	/**
	 * Null until the first monodroidAddReference call; it holds strong references so the listed
	 * objects stay reachable as long as this activity does.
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
		// Clearing keeps the list object for later adds, and calling this before any add does
		// nothing because of the null check.
		if (refList != null)
			refList.clear ();
	}
}
