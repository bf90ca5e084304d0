// Stand-in for the marketing SDK's com.appboy.ui.actions.UriAction (not served here): only the members the app's peers call.
package com.appboy.ui.actions;

/**
 * The action that opens a URI.
 */
public class UriAction implements IAction {
}
