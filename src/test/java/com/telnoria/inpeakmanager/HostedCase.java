package com.telnoria.inpeakmanager;

import android.app.Dialog;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnoria.inpeakmanager.crank.PowerCrank;
import com.telnoria.inpeakmanager.host.AppHost;
import com.telnoria.inpeakmanager.utility.LSDevice;
import com.telnoria.inpeakmanager.utility.SharedPrefsManager;

import org.junit.Before;

/**
 * What the job tests share: the host with the stand-in crank in range, and the steps a user takes.
 */
abstract class HostedCase {
    AppHost host;

    @Before
    public void startHost() {
        host = new AppHost();
    }

    /** Opens the app after its first run; saved puts the stand-in crank in as the current one. */
    MainActivity openMain(boolean saved) {
        host.app.getSharedPreferences(SplashscreenActivity.FIRST_RUN, 0).edit()
                .putBoolean(SplashscreenActivity.FIRST, false).commit();
        if (saved)
            new SharedPrefsManager(host.app).putDevice(
                    new LSDevice(PowerCrank.NAME, PowerCrank.ADDRESS, "My crank"), true);
        host.launch();
        host.pump(1300);
        return (MainActivity) host.top();
    }

    void navigate(int itemId) {
        NavigationView nav = host.top().findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(itemId, 0);
        host.pump(100);
    }

    /** Turns the toolbar switch over and lets the scan, the connection and its set-up run. */
    void toggleConnection() {
        click(host.top().findViewById(R.id.switch_connect));
        host.pump(1500);
    }

    void click(View view) {
        view.performClick();
        host.pump(100);
    }

    Fragment fragment(String tag) {
        return ((MainActivity) host.top()).getSupportFragmentManager().findFragmentByTag(tag);
    }

    Dialog dialog(String tag) {
        return ((DialogFragment) fragment(tag)).getDialog();
    }

    /** Whether the view or one inside it shows the text (a snackbar, for one). */
    static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
