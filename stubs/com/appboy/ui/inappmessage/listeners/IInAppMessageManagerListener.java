// Stand-in for the marketing SDK's com.appboy.ui.inappmessage.listeners.IInAppMessageManagerListener (not served here): only the members the app's peers implement.
package com.appboy.ui.inappmessage.listeners;

import android.view.View;

import com.appboy.models.IInAppMessage;
import com.appboy.models.MessageButton;
import com.appboy.ui.inappmessage.InAppMessageCloser;
import com.appboy.ui.inappmessage.InAppMessageOperation;

/**
 * Told about each step of an in-app message's life: received, displayed, opened, clicked,
 * closed and dismissed.
 */
public interface IInAppMessageManagerListener {

    /** Called after the message's view has closed. */
    void afterInAppMessageViewClosed(IInAppMessage inAppMessage);

    /** Called after the message's view has opened. */
    void afterInAppMessageViewOpened(View inAppMessageView, IInAppMessage inAppMessage);

    /** Called before the message is displayed; returns what to do with it. */
    InAppMessageOperation beforeInAppMessageDisplayed(IInAppMessage inAppMessage);

    /** Called before the message's view closes. */
    void beforeInAppMessageViewClosed(View inAppMessageView, IInAppMessage inAppMessage);

    /** Called before the message's view opens. */
    void beforeInAppMessageViewOpened(View inAppMessageView, IInAppMessage inAppMessage);

    /** Called when a button of the message is clicked; returns true if the click was handled. */
    boolean onInAppMessageButtonClicked(IInAppMessage inAppMessage, MessageButton button, InAppMessageCloser closer);

    /** Called when the message is clicked; returns true if the click was handled. */
    boolean onInAppMessageClicked(IInAppMessage inAppMessage, InAppMessageCloser closer);

    /** Called when the message is dismissed. */
    void onInAppMessageDismissed(IInAppMessage inAppMessage);

    /** Called when a message is received; returns true if the app takes it over. */
    boolean onInAppMessageReceived(IInAppMessage inAppMessage);
}
