package ee.seldedex.walter.android.utils;

/**
 * Broadcast intents.
 */
public class Broadcasts {
}
