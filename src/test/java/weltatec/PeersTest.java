/*
 * Robolectric tests check that Java peer classes forward Android callbacks and constructors to
 * Runtime and TypeManager, read here through their static calls and activations lists. Each entry
 * carries a type name, a method or signature, the receiving object and the arguments. The lists
 * are static and shared across tests, so clear empties both before each test. methods filters the
 * recorded calls by type. The tests also check that the Android base methods still run, through
 * lifecycle states and return values.
 */
package weltatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.widget.Button;

import androidx.lifecycle.Lifecycle;

import com.appboy.models.IInAppMessage;
import com.appboy.ui.actions.UriAction;

import java.util.ArrayList;
import java.util.List;

import mono.android.Runtime;
import mono.android.TypeManager;
import mono.com.appboy.ui.inappmessage.listeners.IInAppMessageManagerListenerImplementor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The app's Java peers as Android builds and calls them, reaching the managed-runtime stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PeersTest {

    @Before
    public void clear() {
        // The recorded calls and activations are static, so without this step entries from an
        // earlier test would shift the indexes these tests read.
        Runtime.calls.clear();
        TypeManager.activations.clear();
    }

    /**
     * Returns method names in recorded order for calls whose full type string matches exactly,
     * including the part after the comma.
     */
    private static List<String> methods(String type) {
        List<String> names = new ArrayList<>();
        for (Runtime.Call call : Runtime.calls) {
            if (call.type.equals(type)) names.add(call.method);
        }
        return names;
    }

    @Test
    public void activityLifecycleAndClickReachManagedTypeAndAndroidBase() {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity activity = controller.get();
        // The base calls reached Activity: it would throw SuperNotCalledException otherwise.
        assertEquals(Lifecycle.State.RESUMED, activity.getLifecycle().getCurrentState());
        assertEquals(List.of("n_onResume"), methods("BiteSquad.Droid.LoginActivity, BiteSquad.Droid"));
        // The base type receives both onCreate and onResume, while LoginActivity itself receives
        // only onResume.
        assertEquals(List.of("n_onCreate", "n_onResume"), methods("BiteSquad.Droid.BaseActivity, BiteSquad.Droid"));
        // The activity's own activation is the first recorded one.
        assertEquals("BiteSquad.Droid.LoginActivity, BiteSquad.Droid", TypeManager.activations.get(0).type);

        Button button = new Button(activity);
        activity.OnLoginClicked(button);
        // The click is the most recent forwarded call, so it is read from the end of the list.
        Runtime.Call click = Runtime.calls.get(Runtime.calls.size() - 1);
        assertEquals("n_OnLoginClicked", click.method);
        assertSame(activity, click.self);
        assertSame(button, click.args[0]);

        // Pausing must move the lifecycle from RESUMED to STARTED, which shows the base onPause
        // ran.
        controller.pause();
        assertEquals(Lifecycle.State.STARTED, activity.getLifecycle().getCurrentState());
        // An override's result is the Android base method's: an unknown item is not handled.
        assertFalse(activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(1)));
    }

    @Test
    public void viewConstructorsActivateTheirPeer() {
        Activity context = Robolectric.buildActivity(CheckoutActivity.class).get();
        // The activity was only built, not set up; its activations are cleared so that only the
        // three view constructors are counted.
        TypeManager.activations.clear();
        CreateAccountView view = new CreateAccountView(context);
        new CreateAccountView(context, null);
        new LocationServiceView(context, null, 3);
        assertEquals(3, TypeManager.activations.size());
        TypeManager.Activation first = TypeManager.activations.get(0);
        assertSame(view, first.self);
        assertSame(context, first.args[0]);
        // The one-argument constructor's activation carries a signature naming only the Context
        // parameter.
        assertEquals("Android.Content.Context, Mono.Android", first.sig);
        TypeManager.Activation last = TypeManager.activations.get(2);
        assertEquals("BiteSquad.Droid.LocationServiceView, BiteSquad.Droid", last.type);
        // The third constructor argument reaches args[2] as the boxed int 3.
        assertEquals(3, last.args[2]);
    }

    @Test
    public void listenerPeersForwardCallbacksAndReturnManagedResult() {
        DroidDeviceService_BrazeDeepLinkNavigator navigator = new DroidDeviceService_BrazeDeepLinkNavigator();
        UriAction action = new UriAction();
        // Because clear ran first, this is the first recorded call; args[0] holds the context and
        // args[1] the action.
        navigator.gotoUri(RuntimeEnvironment.getApplication(), action);
        Runtime.Call call = Runtime.calls.get(0);
        assertEquals("n_gotoUri", call.method);
        assertSame(action, call.args[1]);

        IInAppMessageManagerListenerImplementor listener = new IInAppMessageManagerListenerImplementor();
        // An empty anonymous implementation is enough, since the interface declares no methods.
        IInAppMessage message = new IInAppMessage() { };
        listener.onInAppMessageReceived(message);
        // The listener's forwarded call is the second one recorded, after gotoUri.
        assertSame(message, Runtime.calls.get(1).args[0]);
    }
}
