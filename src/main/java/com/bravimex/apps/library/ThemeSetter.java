/*
 * Static colour helpers that work on colour strings. Two of them parse a colour and derive a value
 * from its red, green and blue; the other two act on an Activity's theme and window.
 * setNavAndStatusBar takes its colour from darkenColor, so unreadable input fails with
 * IllegalArgumentException from Color.parseColor in either.
 */
package com.bravimex.apps.library;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

/**
 * Theme helpers for activities that colour their own screen. Colours are strings that
 * Color.parseColor reads: "#RRGGBB" or "#AARRGGBB".
 */
public class ThemeSetter {

    /**
     * Must run before super.onCreate, while the window has not been built. The theme is an
     * AppCompat descendant, which AppCompatActivity requires. The screen's colour is set later on
     * its views.
     */
    public static void setThemeTransparentNoTitlebar(Activity activity, String color) {
        activity.setTheme(R.style.ThemeTransparentNoTitlebar);
    }

    /**
     * Colours the status and navigation bars a shade darker than the theme colour. The SDK has
     * them from Lollipop on.
     */
    public static void setNavAndStatusBar(Activity activity, String color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int barColor = Color.parseColor(darkenColor(color));
            Window window = activity.getWindow();
            // This flag lets the window paint the bar backgrounds itself; without it the two
            // colours set below are not drawn.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(barColor);
            window.setNavigationBarColor(barColor);
        }
    }

    /**
     * True when text on this colour must be dark. The alpha byte is left out: "#33000000" counts
     * as black.
     */
    public static boolean getForegroundDark(String color) {
        int c = Color.parseColor(color);
        // Perceived brightness, 0 to 255
        double brightness = 0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c);
        // Example: "#2196F3" gives 0.299*33 + 0.587*150 + 0.114*243, about 125.6, so the text is
        // light. "#EEEEEE" gives 238, so the text is dark.
        return brightness > 160;
    }

    /**
     * The colour with red, green and blue at 80%, alpha kept. Example: "#2196F3" gives "#FF1A78C2".
     */
    public static String darkenColor(String color) {
        int c = Color.parseColor(color);
        // Integer division truncates: blue 243*4/5 is 194.4 and becomes 194.
        int darker = Color.argb(Color.alpha(c), Color.red(c) * 4 / 5, Color.green(c) * 4 / 5, Color.blue(c) * 4 / 5);
        // %08X pads to eight hex digits with alpha first. An alpha of 0x80 or more makes the int
        // negative, and it prints as its unsigned 32-bit value.
        return String.format("#%08X", darker);
    }
}
