// Stand-in for the marketing SDK's com.appboy.ui.actions.IAction (not served here): only the members the app's peers call.
package com.appboy.ui.actions;

/**
 * An action taken when a marketing message or card is clicked.
 */
public interface IAction {
}
