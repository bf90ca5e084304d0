// Stand-in for the marketing SDK's com.appboy.models.cards.Card (not served here): only the members the app's peers call.
package com.appboy.models.cards;

/**
 * A content card.
 */
public class Card {
}
