// Stand-in for the marketing SDK's com.appboy.ui.inappmessage.InAppMessageCloser (not served here): only the members the app's peers call.
package com.appboy.ui.inappmessage;

/**
 * Handed to click callbacks so they can close the in-app message shown.
 */
public class InAppMessageCloser {
}
