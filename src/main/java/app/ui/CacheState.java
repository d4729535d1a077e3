/*
 * Mutable holder for a map plus enabled and dirty flags; enabled starts true and dirty starts
 * false.
 */
package app.ui;

import java.util.HashMap;

// 缓存状态持有者
public final class CacheState {
    public final HashMap cache = new HashMap<>();
    public boolean enabled = true;
    public boolean dirty;
}
