// Stand-in for the marketing SDK's com.appboy.models.IInAppMessage (not served here): only the members the app's peers call.
package com.appboy.models;

/**
 * An in-app message.
 */
public interface IInAppMessage {
}
