/*
 * Launches each listed activity under Robolectric, calls every declared method that looks like a
 * layout click handler, pauses it and prints what TypeManager.activations and Runtime.calls
 * collected for it. After the activities it builds two views against an activity that is only
 * constructed, then calls a deep-link navigator, a conversion data listener and four listener
 * implementors directly, and prints their records together. The two static collections are the
 * only shared state: print reads and then clears both, so each printed block holds only what was
 * recorded since the previous print.
 */
package weltatec;

import android.app.Activity;
import android.view.View;

import com.appboy.models.IInAppMessage;
import com.appboy.models.MessageButton;
import com.appboy.models.cards.Card;
import com.appboy.ui.actions.NewsfeedAction;
import com.appboy.ui.actions.UriAction;
import com.appboy.ui.inappmessage.InAppMessageCloser;

import java.lang.reflect.Method;
import java.util.Map;

import mono.android.Runtime;
import mono.android.TypeManager;
import mono.com.appboy.ui.contentcards.listeners.IContentCardsActionListenerImplementor;
import mono.com.appboy.ui.inappmessage.listeners.IInAppMessageManagerListenerImplementor;
import mono.com.appboy.ui.inappmessage.listeners.IWebViewClientStateListenerImplementor;
import mono.com.appsflyer.AppsFlyerTrackingRequestListenerImplementor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Does the host's part for the app's Java peers, as Android would: launches each activity, clicks
 * its exported handlers, builds the views and calls the listener peers, then prints what the
 * managed-runtime stand-in received. Run: mvn -q test -Dtest=PeersExample
 */
@RunWith(RobolectricTestRunner.class)
public class PeersExample {

    @Test
    public void run() throws Exception {
        // Every entry must be an Activity subclass, because the loop below casts each one to
        // Class<? extends Activity>.
        Class<?>[] activities = { LoginActivity.class, CreateAccountActivity.class,
                RestaurantMenuActivity.class, CheckoutActivity.class, LocationServiceActivity.class };
        for (Class<?> type : activities) {
            // The cast is unchecked because the array is typed Class<?>; it only holds while every
            // array entry is an activity.
            @SuppressWarnings("unchecked")
            ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity((Class<? extends Activity>) type).setup();
            // setup() has already taken the activity through create, start, post-create, resume
            // and visible, so lifecycle handlers are recorded before any click.
            Activity activity = controller.get();
            // A bare, unattached View is passed as the clicked view to every handler.
            View view = new View(activity);
            // getDeclaredMethods returns no inherited methods and in no fixed order, so handlers
            // run in whatever order reflection lists them.
            for (Method method : type.getDeclaredMethods()) {
                // A layout's android:onClick finds a public method taking a single View.
                if (method.getName().startsWith("On") && method.getParameterTypes().length == 1
                        && method.getParameterTypes()[0] == View.class) {
                    method.invoke(activity, view);
                }
            }
            // The pause comes before print, so calls made while pausing appear in the same block
            // as that activity's clicks.
            controller.pause();
            print(type.getSimpleName());
        }
        // This activity is built but never set up, so it has no lifecycle calls and only serves as
        // the Context for the views and listeners below.
        Activity context = Robolectric.buildActivity(LoginActivity.class).get();
        new CreateAccountView(context);
        new LocationServiceView(context, null);
        DroidDeviceService_BrazeDeepLinkNavigator navigator = new DroidDeviceService_BrazeDeepLinkNavigator();
        navigator.gotoUri(context, new UriAction());
        navigator.gotoNewsFeed(context, new NewsfeedAction());
        DroidDeviceService_BiteSquadConversionDataListener conversion = new DroidDeviceService_BiteSquadConversionDataListener();
        // Map.of gives a one-entry, unmodifiable map as the conversion data.
        conversion.onInstallConversionDataLoaded(Map.of("media_source", "example"));
        conversion.onAttributionFailure("offline");
        IInAppMessage message = new IInAppMessage() { };
        IInAppMessageManagerListenerImplementor inApp = new IInAppMessageManagerListenerImplementor();
        // This is the only listener call whose result is used; its return value is printed
        // directly.
        System.out.println("onInAppMessageReceived returned " + inApp.onInAppMessageReceived(message));
        inApp.onInAppMessageButtonClicked(message, new MessageButton(), new InAppMessageCloser());
        new IContentCardsActionListenerImplementor().onContentCardDismissed(context, new Card());
        new IWebViewClientStateListenerImplementor().onPageFinished();
        new AppsFlyerTrackingRequestListenerImplementor().onTrackingRequestSuccess();
        print("views and listener peers");
    }

    /**
     * Prints a heading, then every recorded activation and call in order, then clears both
     * collections; the next print starts from empty.
     */
    private static void print(String title) {
        System.out.println("== " + title);
        for (TypeManager.Activation activation : TypeManager.activations) {
            System.out.println("  activated " + activation);
        }
        for (Runtime.Call call : Runtime.calls) {
            System.out.println("  " + call);
        }
        TypeManager.activations.clear();
        Runtime.calls.clear();
    }
}
