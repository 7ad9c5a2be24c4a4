/*
 * Sets the window's system-bar mode in three variants: immersive with both bars hidden, and two
 * layouts that draw behind visible bars, one asking for dark status icons. Each clears the same
 * window flags, sets a transparent status bar and applies a mask to the decor view. Each also
 * installs a listener that writes the mask back on every visibility change. A view holds only one
 * such listener, so the last variant called wins.
 */
package com.unity3d.player;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class StatusBarHelper {
    public static void setFullScreen(Activity activity) {
        Log.d("partygo", "setFullScreen");
        Window window = activity.getWindow();
        // DRAWS_SYSTEM_BAR_BACKGROUNDS is needed for setStatusBarColor to apply. Translucent and
        // both fullscreen window flags are cleared so that only the decor view mask controls the
        // bars.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        window.setStatusBarColor(Color.TRANSPARENT);

        // HIDE_NAVIGATION and FULLSCREEN hide both bars, and IMMERSIVE_STICKY lets a swipe show
        // them briefly. The LAYOUT flags keep content laid out as if the bars were absent, so it
        // does not shift when they appear.
        int flag = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        window.getDecorView().setSystemUiVisibility(flag);
        // The system clears the hide flags after some user interactions, and re-applying the mask
        // here restores them. The listener captures flag and window as effectively final locals.
        window.getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                Log.d("partygo", "setFullScreen" + flag + " " + visibility);
                window.getDecorView().setSystemUiVisibility(flag);
            }
        });
    }

    public static void setNotFullScreenLightStatusBar(Activity activity) {
        Log.d("partygo", "setNotFullScreenLightStatusBar");
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        window.setStatusBarColor(Color.TRANSPARENT);

        // Has no hide flags, so the bars stay visible while content extends under them.
        // LIGHT_STATUS_BAR asks for dark status icons over a light background.
        int flag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        window.getDecorView().setSystemUiVisibility(flag);
        window.getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                Log.d("partygo", "setNotFullScreenLightStatusBar " + flag + " " + visibility);
                window.getDecorView().setSystemUiVisibility(flag);
            }
        });
    }

    public static void setNotFullScreen(Activity activity) {
        Log.d("partygo", "setNotFullScreen");
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        window.setStatusBarColor(Color.TRANSPARENT);

        // The same mask as the light variant but without LIGHT_STATUS_BAR, so status icons keep
        // the default light colour.
        int flag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        window.getDecorView().setSystemUiVisibility(flag);
        window.getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                Log.d("partygo", "setNotFullScreen " + flag + " " + visibility);
                window.getDecorView().setSystemUiVisibility(flag);
            }
        });
    }
}
