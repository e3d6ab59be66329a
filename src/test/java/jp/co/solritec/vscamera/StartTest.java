/*
 * The start, the terms and the menu: MainActivity's splash opens the terms on a first start and the
 * menu once they are agreed to; a refused permission stops at the error dialog; the menu shows the
 * camera screen and the remote panel.
 */
package jp.co.solritec.vscamera;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Arrays;

import jp.co.solritec.vscamera.dialog.ErrorDialog;
import jp.co.solritec.vscamera.fragment.Fragment_CameraPreview;
import jp.co.solritec.vscamera.fragment.Fragment_RemoteControl;
import jp.co.solritec.vscamera.tc.TC01Activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Preferences and granted permissions persist within one test, so a second Start in the same test
 * sees the terms already agreed to and the permissions already granted.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Starts the splash, answers its permission request and lets the splash time pass. */
    private static MainActivity Start(int answer) {
        // getLastRequestedPermission is null when the splash asked for nothing. The answer is then
        // skipped and only the splash delay runs.
        MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        if (request != null) {  // not granted before
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, answer);
            if (answer == PackageManager.PERMISSION_GRANTED) {
                // The grant is made on the application before the callback, so permission checks
                // made inside it see the permissions as granted. A denial grants nothing.
                shadowOf(splash.getApplication()).grantPermissions(request.requestedPermissions);
            }
            splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        // 2.5 s of looper time lets the splash delay run and start the next screen, or leaves
        // nothing started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        return splash;
    }

    private static String Opened(Activity activity) {
        // The newest screen started; the permission request is a started intent without a component.
        Intent next;
        // Drains started intents, skipping those without a component such as the permission
        // request. It returns the class of the first one that has a component, or null when none
        // is left.
        do next = shadowOf(activity).getNextStartedActivity(); while (next != null && next.getComponent() == null);
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void firstStartShowsTermsThenMenuAndLaterStartsSkipThem() {
        MainActivity splash = Start(PackageManager.PERMISSION_GRANTED);
        // On a first start FirstTCStatus is unset, so the splash starts the terms for a result
        // instead of the menu.
        Intent terms = shadowOf(splash).peekNextStartedActivityForResult().intent;
        assertEquals(TC01Activity.class.getName(), terms.getComponent().getClassName());

        ActivityController<TC01Activity> tc = Robolectric.buildActivity(TC01Activity.class, terms).setup();
        // Agree stores FirstTCStatus true and finishes with RESULT_OK. Passing that result back
        // makes the splash open the menu.
        tc.get().findViewById(R.id.agree_button).performClick();
        assertTrue(tc.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(tc.get()).getResultCode());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(splash).getBoolean("FirstTCStatus", false));

        shadowOf(splash).receiveResult(terms, Activity.RESULT_OK, null);
        assertEquals(MenuActivity.class.getName(), Opened(splash));

        // A fresh splash in the same test skips the terms because the flag is now stored.
        assertEquals(MenuActivity.class.getName(), Opened(Start(PackageManager.PERMISSION_GRANTED)));
        // Back does not leave the splash.
        splash.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
        assertFalse(splash.isFinishing());
    }

    @Test
    public void refusedPermissionShowsErrorAndOpensNothing() {
        // With a denial the splash opens no screen and shows an ErrorDialog as its first fragment,
        // with the request_permission message. Its positive button, button1, finishes the splash
        // once the looper runs.
        MainActivity splash = Start(PackageManager.PERMISSION_DENIED);
        assertNull(Opened(splash));
        Fragment dialog = splash.getSupportFragmentManager().getFragments().get(0);
        assertTrue(dialog instanceof ErrorDialog);
        assertEquals(splash.getString(R.string.request_permission), dialog.getArguments().getString("message"));
        ((ErrorDialog) dialog).getDialog().findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
    }

    @Test
    public void menuShowsEachScreenAndBackReturns() {
        FragmentActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        // The remote button puts Fragment_RemoteControl in fragment_container. Back then leaves
        // the container empty, so the fragment was added where back removes it.
        menu.findViewById(R.id.remote_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(menu.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof Fragment_RemoteControl);
        menu.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(menu.getSupportFragmentManager().findFragmentById(R.id.fragment_container));

        // The camera button puts Fragment_CameraPreview in the same container.
        menu.findViewById(R.id.camera_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(menu.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof Fragment_CameraPreview);
    }
}
