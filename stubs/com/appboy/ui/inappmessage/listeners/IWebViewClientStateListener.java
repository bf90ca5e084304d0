// Stand-in for the marketing SDK's com.appboy.ui.inappmessage.listeners.IWebViewClientStateListener (not served here): only the members the app's peers implement.
package com.appboy.ui.inappmessage.listeners;

/**
 * Told when the web view of an in-app message has finished loading.
 */
public interface IWebViewClientStateListener {

    /** Called when the page has finished loading. */
    void onPageFinished();
}
