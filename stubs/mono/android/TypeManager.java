// Stand-in for the managed (Xamarin/.NET for Android) runtime, which is a host not rebuilt here.
package mono.android;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Records the managed peers that Java peer constructors ask for.
 */
public final class TypeManager
{
	/** Every activation so far, in order; tests may read and clear it. */
	public static final List<Activation> activations = new CopyOnWriteArrayList<Activation> ();

	private TypeManager ()
	{
	}

	/** Records that the managed type was activated for instance with the given constructor arguments. */
	public static void Activate (String typeName, String sig, Object instance, Object[] parameterList)
	{
		// Only records the call; the real TypeManager creates the managed peer through native
		// code.
		activations.add (new Activation (typeName, sig, instance, parameterList));
	}

	/** One activation: managed type, managed constructor signature, Java object and arguments. */
	public static final class Activation
	{
		public final String type;
		public final String sig;
		public final Object self;
		public final Object[] args;

		public Activation (String type, String sig, Object self, Object[] args)
		{
			this.type = type;
			this.sig = sig;
			this.self = self;
			this.args = args;
		}

		@Override
		public String toString ()
		{
			String a = Arrays.deepToString (args);
			return type + " [" + sig + "](" + a.substring (1, a.length () - 1) + ")";
		}
	}
}
