// Stand-in for the marketing SDK's com.appboy.ui.contentcards.listeners.IContentCardsActionListener (not served here): only the members the app's peers implement.
package com.appboy.ui.contentcards.listeners;

import android.content.Context;

import com.appboy.models.cards.Card;
import com.appboy.ui.actions.IAction;

/**
 * Told when a content card is clicked or dismissed.
 */
public interface IContentCardsActionListener {

    /** Called when a card is clicked; returns true if the click was handled. */
    boolean onContentCardClicked(Context context, Card card, IAction action);

    /** Called when a card is dismissed. */
    void onContentCardDismissed(Context context, Card card);
}
