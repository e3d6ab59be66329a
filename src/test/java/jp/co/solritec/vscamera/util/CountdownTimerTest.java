/*
 * The countdown behind the camera screen's lock and learning steps: a second Start that comes
 * before the first count's thread has run its first lines waits for that thread, so one count
 * runs at a time.
 */
package jp.co.solritec.vscamera.util;

import android.os.Handler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CountdownTimerTest {
    @Test
    public void startRightAfterStartRunsOneCountAtATime() throws Exception {
        CountdownTimer timer = new CountdownTimer();
        final List<Integer> counts = new ArrayList<>();
        // Holding the timer's lock keeps the first count's thread before its first lines.
        ReentrantLock lock = ReflectionHelpers.getField(timer, "mThreadLock");
        lock.lock();
        timer.Start(new Handler(msg -> true), 2);
        shadowOf(getMainLooper()).idle();
        timer.Start(new Handler(msg -> counts.add(msg.what)), 2);
        shadowOf(getMainLooper()).idle();
        lock.unlock();

        long end = System.currentTimeMillis() + 10000;
        while (!counts.contains(2) && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertEquals(Arrays.asList(0, 1, 2), counts);
    }
}
