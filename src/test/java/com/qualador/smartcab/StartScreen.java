package com.qualador.smartcab;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.time.Duration;

/**
 * Starts the app under Robolectric as the launcher does and prints what the start screen shows.
 * Not one of the tests: README's start command runs it with -Dtest=StartScreen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {

    @Test
    public void start() throws InterruptedException {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.qualador.smartcab");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // The web-service chain starts 1 s after resume; its steps post back to the main looper.
        for (int i = 0; i < 100; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        System.out.println("== SmartCAB start screen ==");
        System.out.println("Title   : " + activity.getTitle());
        for (int id : new int[]{R.id.smartCABVersionTextView, R.id.wsVersionTextView, R.id.companyNameTextView}) {
            TextView line = activity.findViewById(id);
            if (line.getVisibility() == View.VISIBLE) {
                System.out.println("Status  : " + line.getText());
            }
        }
    }
}
