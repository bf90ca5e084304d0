/*
 * Stand-in for the managed (Xamarin/.NET for Android) runtime, which is a host not rebuilt here.
 *
 * JNI library behind mono.android.Runtime. registerNatives binds each n_* native listed in a
 * peer's method table to a libffi closure. A bound call boxes its arguments, reports them to
 * Runtime.report, and for an entry that overrides an Android method (a handler and no invoker
 * type) then calls the Java base method non-virtually and returns its result; other non-void
 * calls return zero, false or null.
 *
 * gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *     stubs/native/monoruntime.c -o target/native/libmonoruntime.so -lffi
 */
#include <jni.h>
#include <ffi.h>
#include <stdlib.h>
#include <string.h>

/* Primitive kinds in JNI signature letters; any reference or array is 'L'. */
static const char PRIMS[] = "ZBCSIJFD";

/* Boxing classes and their valueOf methods, one per letter of PRIMS. */
static const char *BOX_CLASS[] = {
	"java/lang/Boolean", "java/lang/Byte", "java/lang/Character", "java/lang/Short",
	"java/lang/Integer", "java/lang/Long", "java/lang/Float", "java/lang/Double"
};
static const char *BOX_SIG[] = {
	"(Z)Ljava/lang/Boolean;", "(B)Ljava/lang/Byte;", "(C)Ljava/lang/Character;", "(S)Ljava/lang/Short;",
	"(I)Ljava/lang/Integer;", "(J)Ljava/lang/Long;", "(F)Ljava/lang/Float;", "(D)Ljava/lang/Double;"
};
static jclass box_class[8];
static jmethodID box_value_of[8];
static jclass object_class;

/* One registered peer class. */
typedef struct {
	jclass runtime;		/* mono.android.Runtime, global */
	jmethodID report;
	jclass base;		/* superclass of the peer class, global */
	jstring type;		/* managed type name, global */
} Peer;

/* One method table entry. */
typedef struct {
	Peer *peer;
	char *name;		/* native name, e.g. "n_onResume" */
	char *sig;
	jstring jname;		/* name, global */
	int override;		/* call the Java base method after reporting */
	jmethodID base_method;	/* looked up on first call */
	int nargs;
	char *kinds;		/* kind letter of each argument */
	char ret;		/* kind letter of the result, or 'V' */
	ffi_type **types;
	ffi_cif cif;
} Entry;

/* Reads one type at p; stores its kind letter and returns the text after it, or NULL. */
static const char *read_type (const char *p, char *kind)
{
	if (*p == '[') {
		while (*p == '[')
			p++;
		if (*p != 'L') {
			if (!*p || !strchr (PRIMS, *p))
				return NULL;
			*kind = 'L';
			return p + 1;
		}
	}
	if (*p == 'L') {
		p = strchr (p, ';');
		*kind = 'L';
		return p ? p + 1 : NULL;
	}
	if (!*p || !strchr (PRIMS, *p))
		return NULL;
	*kind = *p;
	return p + 1;
}

static ffi_type *ffi_type_of (char kind)
{
	switch (kind) {
	case 'Z': return &ffi_type_uint8;
	case 'B': return &ffi_type_sint8;
	case 'C': return &ffi_type_uint16;
	case 'S': return &ffi_type_sint16;
	case 'I': return &ffi_type_sint32;
	case 'J': return &ffi_type_sint64;
	case 'F': return &ffi_type_float;
	case 'D': return &ffi_type_double;
	case 'V': return &ffi_type_void;
	default: return &ffi_type_pointer;
	}
}

/* Parses the entry's signature into kinds, ret and nargs; returns 0, or -1 if malformed. */
static int parse_sig (Entry *e)
{
	const char *p = e->sig;
	char kind;

	if (*p++ != '(')
		return -1;
	e->kinds = malloc (strlen (p) + 1);
	e->nargs = 0;
	while (*p != ')') {
		if (!(p = read_type (p, &kind)))
			return -1;
		e->kinds[e->nargs++] = kind;
	}
	p++;
	if (*p == 'V' && !p[1]) {
		e->ret = 'V';
		return 0;
	}
	p = read_type (p, &e->ret);
	return p && !*p ? 0 : -1;
}

/* Reads one argument of a closure call, of the given kind, as a jvalue. */
static jvalue read_arg (char kind, void *arg)
{
	jvalue v;

	memset (&v, 0, sizeof v);
	switch (kind) {
	case 'Z': v.z = *(jboolean *) arg; break;
	case 'B': v.b = *(jbyte *) arg; break;
	case 'C': v.c = *(jchar *) arg; break;
	case 'S': v.s = *(jshort *) arg; break;
	case 'I': v.i = *(jint *) arg; break;
	case 'J': v.j = *(jlong *) arg; break;
	case 'F': v.f = *(jfloat *) arg; break;
	case 'D': v.d = *(jdouble *) arg; break;
	default: v.l = *(jobject *) arg; break;
	}
	return v;
}

/* Stores the result of a closure call; small integers are widened as libffi requires. */
static void write_ret (char kind, void *ret, jvalue v)
{
	switch (kind) {
	case 'Z': *(ffi_arg *) ret = v.z; break;
	case 'B': *(ffi_sarg *) ret = v.b; break;
	case 'C': *(ffi_arg *) ret = v.c; break;
	case 'S': *(ffi_sarg *) ret = v.s; break;
	case 'I': *(ffi_sarg *) ret = v.i; break;
	case 'J': *(jlong *) ret = v.j; break;
	case 'F': *(jfloat *) ret = v.f; break;
	case 'D': *(jdouble *) ret = v.d; break;
	case 'V': break;
	default: *(jobject *) ret = v.l; break;
	}
}

/* Calls the base method non-virtually. */
static jvalue call_base (JNIEnv *env, Entry *e, jobject self, jvalue *vals)
{
	jclass c = e->peer->base;
	jmethodID m = e->base_method;
	jvalue r;

	memset (&r, 0, sizeof r);
	switch (e->ret) {
	case 'V': (*env)->CallNonvirtualVoidMethodA (env, self, c, m, vals); break;
	case 'Z': r.z = (*env)->CallNonvirtualBooleanMethodA (env, self, c, m, vals); break;
	case 'B': r.b = (*env)->CallNonvirtualByteMethodA (env, self, c, m, vals); break;
	case 'C': r.c = (*env)->CallNonvirtualCharMethodA (env, self, c, m, vals); break;
	case 'S': r.s = (*env)->CallNonvirtualShortMethodA (env, self, c, m, vals); break;
	case 'I': r.i = (*env)->CallNonvirtualIntMethodA (env, self, c, m, vals); break;
	case 'J': r.j = (*env)->CallNonvirtualLongMethodA (env, self, c, m, vals); break;
	case 'F': r.f = (*env)->CallNonvirtualFloatMethodA (env, self, c, m, vals); break;
	case 'D': r.d = (*env)->CallNonvirtualDoubleMethodA (env, self, c, m, vals); break;
	default: r.l = (*env)->CallNonvirtualObjectMethodA (env, self, c, m, vals); break;
	}
	return r;
}

/* The body of every bound native: args are JNIEnv*, this, then the Java arguments. */
static void handle (ffi_cif *cif, void *ret, void **args, void *data)
{
	Entry *e = data;
	JNIEnv *env = *(JNIEnv **) args[0];
	jobject self = *(jobject *) args[1];
	jvalue vals[e->nargs + 1];
	jvalue result;
	jobjectArray array;
	int i;

	(void) cif;
	memset (&result, 0, sizeof result);
	if ((*env)->ExceptionCheck (env) || (*env)->PushLocalFrame (env, e->nargs + 8) < 0)
		goto out;
	array = (*env)->NewObjectArray (env, e->nargs, object_class, NULL);
	if (!array)
		goto pop;
	for (i = 0; i < e->nargs; i++) {
		char kind = e->kinds[i];
		jobject boxed;

		vals[i] = read_arg (kind, args[i + 2]);
		if (kind == 'L') {
			boxed = vals[i].l;
		} else {
			int k = strchr (PRIMS, kind) - PRIMS;
			boxed = (*env)->CallStaticObjectMethodA (env, box_class[k], box_value_of[k], &vals[i]);
			if ((*env)->ExceptionCheck (env))
				goto pop;
		}
		(*env)->SetObjectArrayElement (env, array, i, boxed);
		if ((*env)->ExceptionCheck (env))
			goto pop;
		if (kind != 'L')
			(*env)->DeleteLocalRef (env, boxed);
	}
	(*env)->CallStaticVoidMethod (env, e->peer->runtime, e->peer->report, e->peer->type, e->jname, self, array);
	if ((*env)->ExceptionCheck (env) || !e->override)
		goto pop;
	if (!e->base_method) {
		e->base_method = (*env)->GetMethodID (env, e->peer->base, e->name + 2, e->sig);
		if (!e->base_method)
			goto pop;
	}
	result = call_base (env, e, self, vals);
	if ((*env)->ExceptionCheck (env))
		memset (&result, 0, sizeof result);
pop:
	if (e->ret == 'L')
		result.l = (*env)->PopLocalFrame (env, result.l);
	else
		(*env)->PopLocalFrame (env, NULL);
out:
	write_ret (e->ret, ret, result);
}

/* Makes a global reference and drops the local one. */
static jobject global (JNIEnv *env, jobject local)
{
	jobject g = local ? (*env)->NewGlobalRef (env, local) : NULL;

	(*env)->DeleteLocalRef (env, local);
	return g;
}

/* Binds one method table line; returns 0, or -1 with a Java exception pending. */
static int bind_entry (JNIEnv *env, jclass cls, Peer *peer, char *line)
{
	char *sig = strchr (line, ':');
	char *handler = sig ? strchr (sig + 1, ':') : NULL;
	char *invoker = handler ? strchr (handler + 1, ':') : NULL;
	Entry *e;
	ffi_closure *closure;
	void *code;
	JNINativeMethod method;
	int i;

	if (!handler || sig == line) {
		(*env)->ThrowNew (env, (*env)->FindClass (env, "java/lang/IllegalArgumentException"), line);
		return -1;
	}
	*sig++ = 0;
	*handler++ = 0;
	if (invoker)
		*invoker++ = 0;
	e = calloc (1, sizeof *e);
	e->peer = peer;
	e->name = strdup (line);
	e->sig = strdup (sig);
	e->override = strcmp (handler, "__export__") != 0 && !invoker;
	if (parse_sig (e) < 0) {
		(*env)->ThrowNew (env, (*env)->FindClass (env, "java/lang/IllegalArgumentException"), e->sig);
		return -1;
	}
	e->types = malloc ((e->nargs + 2) * sizeof *e->types);
	e->types[0] = &ffi_type_pointer;
	e->types[1] = &ffi_type_pointer;
	for (i = 0; i < e->nargs; i++)
		e->types[i + 2] = ffi_type_of (e->kinds[i]);
	e->jname = global (env, (*env)->NewStringUTF (env, e->name));
	if (!e->jname)
		return -1;
	closure = ffi_closure_alloc (sizeof (ffi_closure), &code);
	if (!closure
	    || ffi_prep_cif (&e->cif, FFI_DEFAULT_ABI, e->nargs + 2, ffi_type_of (e->ret), e->types) != FFI_OK
	    || ffi_prep_closure_loc (closure, &e->cif, handle, e, code) != FFI_OK) {
		(*env)->ThrowNew (env, (*env)->FindClass (env, "java/lang/RuntimeException"), "libffi closure failed");
		return -1;
	}
	method.name = e->name;
	method.signature = e->sig;
	method.fnPtr = code;
	return (*env)->RegisterNatives (env, cls, &method, 1) < 0 ? -1 : 0;
}

/* mono.android.Runtime.registerNatives (String managedType, Class cls, String methods) */
JNIEXPORT void JNICALL Java_mono_android_Runtime_registerNatives (JNIEnv *env, jclass runtime, jstring type, jclass cls, jstring methods)
{
	const char *utf;
	char *table, *line, *next;
	Peer *peer = NULL;

	if (!methods)
		return;
	utf = (*env)->GetStringUTFChars (env, methods, NULL);
	if (!utf)
		return;
	table = strdup (utf);
	(*env)->ReleaseStringUTFChars (env, methods, utf);
	for (line = table; line && *line; line = next) {
		next = strchr (line, '\n');
		if (next)
			*next++ = 0;
		if (!*line)
			continue;
		if (!peer) {
			peer = calloc (1, sizeof *peer);
			peer->runtime = (*env)->NewGlobalRef (env, runtime);
			peer->report = (*env)->GetStaticMethodID (env, runtime, "report",
				"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;[Ljava/lang/Object;)V");
			if (!peer->report)
				break;
			peer->base = global (env, (*env)->GetSuperclass (env, cls));
			peer->type = (*env)->NewGlobalRef (env, type);
		}
		if (bind_entry (env, cls, peer, line) < 0)
			break;
	}
	free (table);
}

JNIEXPORT jint JNICALL JNI_OnLoad (JavaVM *vm, void *reserved)
{
	JNIEnv *env;
	int k;

	(void) reserved;
	if ((*vm)->GetEnv (vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK)
		return JNI_ERR;
	object_class = global (env, (*env)->FindClass (env, "java/lang/Object"));
	if (!object_class)
		return JNI_ERR;
	for (k = 0; k < 8; k++) {
		box_class[k] = global (env, (*env)->FindClass (env, BOX_CLASS[k]));
		if (!box_class[k])
			return JNI_ERR;
		box_value_of[k] = (*env)->GetStaticMethodID (env, box_class[k], "valueOf", BOX_SIG[k]);
		if (!box_value_of[k])
			return JNI_ERR;
	}
	return JNI_VERSION_1_6;
}
