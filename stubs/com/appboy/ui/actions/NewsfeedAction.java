// Stand-in for the marketing SDK's com.appboy.ui.actions.NewsfeedAction (not served here): only the members the app's peers call.
package com.appboy.ui.actions;

/**
 * The action that opens the news feed.
 */
public class NewsfeedAction implements IAction {
}
