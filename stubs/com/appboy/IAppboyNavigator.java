// Stand-in for the marketing SDK's com.appboy.IAppboyNavigator (not served here): only the members the app's peers implement.
package com.appboy;

import android.content.Context;

import com.appboy.ui.actions.NewsfeedAction;
import com.appboy.ui.actions.UriAction;

/**
 * Opens the screens a marketing message links to.
 */
public interface IAppboyNavigator {

    /** Opens the news feed for the given action. */
    void gotoNewsFeed(Context context, NewsfeedAction action);

    /** Opens the URI carried by the given action. */
    void gotoUri(Context context, UriAction action);
}
