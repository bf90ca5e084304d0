// Stand-in for the managed (Xamarin/.NET for Android) runtime, which is a host not rebuilt here.
package mono.android;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Binds the n_* natives of Java peers through the native library libmonoruntime, and records
 * every bound call in {@link #calls}. For an entry that overrides an Android method the library
 * then calls the Java base method, as the managed override's base call would.
 */
public final class Runtime
{
	/** Every bound native call so far, in order; tests may read and clear it. */
	public static final List<Call> calls = new CopyOnWriteArrayList<Call> ();

	private static boolean loaded;

	private Runtime ()
	{
	}

	/**
	 * Binds each native of cls listed in methods, one "n_name:signature:handler[:invoker type]"
	 * line per entry, to the managed type.
	 */
	public static void register (String managedType, Class<?> cls, String methods)
	{
		// In Xamarin, register is itself native; this one first loads a copy of the library and
		// records every bound call.
		load ();
		registerNatives (managedType, cls, methods);
	}

	private static native void registerNatives (String managedType, Class<?> cls, String methods);

	/** Called by the library for every bound call; primitive arguments come boxed. */
	private static void report (String type, String method, Object self, Object[] args)
	{
		calls.add (new Call (type, method, self, args));
	}

	/**
	 * Loads a private copy of the library named by the system property mono.runtime.lib, since a
	 * native library can be loaded by only one class loader.
	 */
	private static synchronized void load ()
	{
		if (loaded)
			return;
		File lib = new File (System.getProperty ("mono.runtime.lib", "target/native/libmonoruntime.so"));
		try {
			File copy = File.createTempFile ("libmonoruntime", ".so");
			copy.deleteOnExit ();
			Files.copy (lib.toPath (), copy.toPath (), StandardCopyOption.REPLACE_EXISTING);
			System.load (copy.getAbsolutePath ());
		} catch (IOException e) {
			UnsatisfiedLinkError error = new UnsatisfiedLinkError ("cannot load " + lib.getAbsolutePath () + ": " + e);
			error.initCause (e);
			throw error;
		}
		loaded = true;
	}

	/** One bound call: managed type, native method name (e.g. "n_onResume"), receiver and arguments. */
	public static final class Call
	{
		public final String type;
		public final String method;
		public final Object self;
		public final Object[] args;

		public Call (String type, String method, Object self, Object[] args)
		{
			this.type = type;
			this.method = method;
			this.self = self;
			this.args = args;
		}

		@Override
		public String toString ()
		{
			String a = Arrays.deepToString (args);
			return type + " " + method + "(" + a.substring (1, a.length () - 1) + ")";
		}
	}
}
