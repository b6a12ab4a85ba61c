// Stand-in for the Gensee live-class SDK's Card: an answer card (the stand-in room publishes none).
package com.gensee.card;

public class Card {
}
