/*
 * Fixed tables of theme settings indexed 1 to 20: the preference key name and three integer values
 * for each index.
 */
package app.ui;

public abstract class ThemeConfig {
    /**
     * Indices are 1-based; zeroBased turns one into an array position.
     */
    public static final int[] keys = {1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20};
    /**
     * Any index outside 1 to 20 reaches "throw null", which throws a NullPointerException; the
     * other lookups below behave the same way.
     */
    public static String keyName(int i) { switch(i) { case 1: return "ui_theme"; case 2: return "palette"; case 3: return "app_rgb"; case 4: return "card_shape"; case 5: return "skin"; case 6: return "glyph_rgb"; case 7: return "panel_rgb"; case 8: return "icon_rgb"; case 9: return "edge_rgb"; case 10: return "corner_dp"; case 11: return "stroke_dp"; case 12: return "gap_dp"; case 13: return "shadow_dp"; case 14: return "symbol"; case 15: return "speed"; case 16: return "touch"; case 17: return "enter"; case 18: return "exit"; case 19: return "overlay_width"; case 20: return "overlay_alpha"; default: throw null;} }
    public static int defaultValue(int i) { switch(i) { case 1: case 2: return 0; case 3: return 34421; case 4: case 5: return 0; case 6: return 538413; case 7: return 1779504; case 8: return 7395523; case 9: return 9025982; case 10: return 17; case 11: return 0; case 12: return 4; case 13: case 14: return 0; case 15: return 2; case 16: return 1; case 17: return 2; case 18: return 1; case 19: return 64; case 20: return 94; default: throw null;} }
    /**
     * Returns 0 for every index except 19 and 20.
     */
    public static int extraValue(int i) { switch(i) { case 1: case 2: case 3: case 4: case 5: case 6: case 7: case 8: case 9: case 10: case 11: case 12: case 13: case 14: case 15: case 16: case 17: case 18: return 0; case 19: return 56; case 20: return 45; default: throw null;} }
    public static int defaultStyle(int i) { switch(i) { case 1: return 2; case 2: return 11; case 3: return 16777215; case 4: return 2; case 5: return 8; case 6: case 7: case 8: case 9: return 16777215; case 10: return 48; case 11: return 3; case 12: return 12; case 13: return 4; case 14: return 1; case 15: case 16: case 17: return 3; case 18: return 2; case 19: return 96; case 20: return 100; default: throw null;} }
    /**
     * Maps 1 to 0 and 20 to 19; 0 throws NullPointerException.
     */
    public static int zeroBased(int i) { if(i == 0) throw null; return i - 1; }
    /**
     * Returns the first n indices, for example copyKeys(3) gives {1, 2, 3}; n above 20 makes
     * arraycopy throw IndexOutOfBoundsException and a negative n throws
     * NegativeArraySizeException.
     */
    public static int[] copyKeys(int n) { int[] copy = new int[n]; System.arraycopy(keys, 0, copy, 0, n); return copy; }
}
