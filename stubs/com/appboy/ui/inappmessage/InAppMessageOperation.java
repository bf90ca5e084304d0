// Stand-in for the marketing SDK's com.appboy.ui.inappmessage.InAppMessageOperation (not served here): only the members the app's peers call.
package com.appboy.ui.inappmessage;

/**
 * What to do with an in-app message that is about to be displayed.
 */
public enum InAppMessageOperation {
    /** Display the message now. */
    DISPLAY_NOW
}
