/*
 * Mutable holder for a map plus callbacksReliable and dirty flags; callbacksReliable starts true and dirty starts
 * false.
 */
package app.ui;

import java.util.HashMap;

// 缓存状态持有者
public final class CacheState {
    public final HashMap subscriptionStates = new HashMap<>();
    public boolean callbacksReliable = true;
    public boolean dirty;
}
