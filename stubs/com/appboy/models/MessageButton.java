// Stand-in for the marketing SDK's com.appboy.models.MessageButton (not served here): only the members the app's peers call.
package com.appboy.models;

/**
 * A button of an in-app message.
 */
public class MessageButton {
}
