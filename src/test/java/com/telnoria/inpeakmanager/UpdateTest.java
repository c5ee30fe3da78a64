/*
 * Runs the firmware-update flow against the crank the host simulates. A saved device with a given
 * revision is made current, the main screen opens, the toolbar switch connects, and the home
 * update button opens the dialog tagged test. The dialog's message text marks each stage
 * (checking, downloading, ready, up to date, error), and results come back as dialogs tagged info.
 * The update itself runs in the Nordic DFU library on its own thread, so those tests wait in real
 * time with await and listen to the library's local broadcasts.
 */
package com.telnoria.inpeakmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telnoria.inpeakmanager.crank.PowerCrank;
import com.telnoria.inpeakmanager.fragments.UpdateFragment;
import com.telnoria.inpeakmanager.utility.LSDevice;
import com.telnoria.inpeakmanager.utility.SharedPrefsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import no.nordicsemi.android.dfu.DfuBaseService;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends HostedCase {

    @Test
    public void startNoticesAnOlderSavedRevisionOnly() {
        // The snackbar names the device by its custom name: it appears for a saved revision of
        // 1.28 and not for 1.30, the revision whose archive the download test expects.
        String notice = host.app.getString(R.string.update_notification, "My crank");
        openSaved("1.28");
        assertTrue(shows(host.top().getWindow().getDecorView(), notice));
        host.leave();
        openSaved("1.30");
        assertFalse(shows(host.top().getWindow().getDecorView(), notice));
    }

    @Test
    public void dialogDownloadsANewerFirmware() throws Exception {
        // With no saved revision, connecting on home reads the revision from the crank, which
        // reports 1.28, so a newer build is found.
        Dialog d = openDialog();
        assertEquals(host.app.getString(R.string.content_ready_update_frag), text(d, R.id.info_message));
        assertTrue(d.findViewById(R.id.info_btn_ok).isEnabled());
        // The downloaded file must match the 1.30 archive under stubs byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/firebase/storage/newsoft/powercrank_1_30.zip")),
                Files.readAllBytes(firmware().toPath()));
    }

    @Test
    public void dialogSaysUpToDateAndOfflineAsksForAConnection() {
        // Both the crank and the saved copy report 1.30, so the check finds nothing newer and OK
        // stays disabled.
        host.crank.setSoftwareRevision("1.30");
        Dialog d = openDialog("1.30");
        assertEquals(host.app.getString(R.string.content_up2date_update_frag), text(d, R.id.info_message));
        assertFalse(d.findViewById(R.id.info_btn_ok).isEnabled());
        click(d.findViewById(R.id.update_btn_cancel));

        // With no active network, the update button shows the connection_required info dialog and
        // never opens the update dialog.
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        click(host.top().findViewById(R.id.main_btn_dfu));
        assertEquals(host.app.getString(R.string.connection_required), message("info"));
        assertNull(fragment("test"));
    }

    @Test
    public void dialogClosedDuringTheDownloadIsLeftAlone() {
        openSaved("1.28");
        toggleConnection();
        host.top().findViewById(R.id.main_btn_dfu).performClick();
        String downloading = host.app.getString(R.string.content_downloading_update_frag);
        // Runs single main-looper tasks, at most 100, until the dialog shows the downloading text,
        // so that the dialog is closed while the download is still under way.
        for (int i = 0; i < 100 && (fragment("test") == null || !downloading.equals(text(dialog("test"), R.id.info_message))); i++)
            shadowOf(Looper.getMainLooper()).runOneTask();
        ((DialogFragment) fragment("test")).dismiss();
        // Half a second later, nothing has put a fragment back under the test tag.
        host.pump(500);
        assertNull(fragment("test"));
    }

    @Test
    public void lowBatteryDialogChecksForNoUpdate() {
        openSaved("1.28");
        toggleConnection();
        // The dialog is opened by hand with false as its second argument; after 10 s of looper
        // time it shows its battery notice.
        UpdateFragment.getInstance(new SharedPrefsManager(host.app).getCurrentDevice(), false)
                .show(((MainActivity) host.top()).getSupportFragmentManager(), "test");
        host.pump(10000);
        assertTrue(dialog("test").findViewById(R.id.update_info_battery).isShown());
    }

    @Test
    public void unknownRevisionIsAskedOfTheCrankAndItsSilenceReported() {
        connectAwayFromHome();
        // Connecting away from home leaves the saved revision null.
        assertNull(new SharedPrefsManager(host.app).getCurrentDevice().getSoftNumber());
        click(host.top().findViewById(R.id.main_btn_dfu));
        host.pump(500);
        assertEquals(host.app.getString(R.string.content_ready_update_frag), text(dialog("test"), R.id.info_message));
        // The dialog asked the crank for its revision and saved the answer, 1.28.
        assertEquals("1.28", new SharedPrefsManager(host.app).getCurrentDevice().getSoftNumber());

        host.leave();
        connectAwayFromHome();
        // The crank is out of range before the button is pressed, so the revision request gets no
        // answer: the dialog still reads checking at 6 s and shows the error by 7 s.
        host.crank.setInRange(false);   // as the update is asked for
        click(host.top().findViewById(R.id.main_btn_dfu));
        host.pump(6000);
        assertEquals(host.app.getString(R.string.content_checking_update_frag), text(dialog("test"), R.id.info_message));
        host.pump(1000);
        assertEquals(host.app.getString(R.string.content_error_update_frag), text(dialog("test"), R.id.info_message));
    }

    @Test
    public void updateSendsTheCrankToItsBootloaderAndShowsTheLibrarysFailure() throws Exception {
        List<Integer> errors = new ArrayList<>();
        // Collects the error code carried by each error broadcast from the DFU library.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getIntExtra(DfuBaseService.EXTRA_DATA, 0));
            }
        };
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, new IntentFilter(DfuBaseService.BROADCAST_ERROR));
        Dialog d = openDialog();
        // An archive without firmware in place of the download: the library finds it unusable
        // (ERROR_FILE_ERROR), where a file that is not there gives ERROR_FILE_NOT_FOUND.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(firmware()))) {
            zip.putNextEntry(new ZipEntry("readme"));
        }
        click(d.findViewById(R.id.info_btn_ok));
        assertTrue(host.top() instanceof DfuActivity);
        // The last command written to the crank before the library starts is exactly these four
        // bytes.
        assertArrayEquals(new byte[]{0x0A, 0, 0, 0}, host.crank.commands.get(host.crank.commands.size() - 1));
        // The library runs on its own thread, so this waits in real time until the DFU screen has
        // closed.
        await(() -> !(host.top() instanceof DfuActivity));
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
        // Exactly one error was broadcast, and the app turned it into the failure dialog.
        assertEquals(Collections.singletonList(DfuBaseService.ERROR_FILE_ERROR), errors);
        assertEquals(host.app.getString(R.string.dfu_fail_dialog), message("info"));
    }

    @Test
    public void completedUpdateShowsSuccess() throws Exception {
        Dialog d = openDialog();
        // A pipe holds the library at opening the file, so that it cannot fail before completion is reported.
        File file = firmware();
        file.delete();
        // mkfifo needs a Unix-like host, and opening a FIFO blocks until its other end is opened.
        new ProcessBuilder("mkfifo", file.getPath()).start().waitFor();
        click(d.findViewById(R.id.info_btn_ok));
        // While the library is blocked, a completed-progress broadcast for the crank's address is
        // sent by hand, and the app answers with the success dialog.
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent(DfuBaseService.BROADCAST_PROGRESS)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, PowerCrank.ADDRESS)
                .putExtra(DfuBaseService.EXTRA_DATA, DfuBaseService.PROGRESS_COMPLETED));
        host.pump(100);
        assertEquals(host.app.getString(R.string.dfu_success_dialog), message("info"));
        // Opening the pipe's other end unblocks the library, and the wait then lasts until the DFU
        // service is no longer running.
        new RandomAccessFile(file, "rw").close();   // lets the library go on to its end
        await(() -> host.service(DfuService.class) == null);
    }

    /** Lets main-looper time and real time pass (the DFU library works on its own thread), up to 10 s. */
    private void await(BooleanSupplier done) throws InterruptedException {
        // This runs up to 200 rounds of 50 ms looper time plus a 50 ms sleep, and the final assert
        // fails the test if the condition never held.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            host.pump(50);
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    private File firmware() {
        // The app stores the downloaded firmware here: the download test reads the file, and the
        // DFU tests overwrite or replace it before pressing OK.
        return new File(host.app.getFilesDir(), "powercrank_newsoft");
    }

    private void openSaved(String revision) {
        // Saves the device as current with the given revision; a null revision means unknown.
        new SharedPrefsManager(host.app).putDevice(
                new LSDevice(PowerCrank.NAME, PowerCrank.ADDRESS, "My crank", revision), true);
        openMain(false);
    }

    /** Connects to the saved crank and opens home's update dialog. */
    private Dialog openDialog(String revision) {
        openSaved(revision);
        toggleConnection();
        click(host.top().findViewById(R.id.main_btn_dfu));
        host.pump(500);
        return dialog("test");
    }

    /** Connects on the monitor, so that home, which saves the revision read on connecting, misses it. */
    private void connectAwayFromHome() {
        openSaved(null);
        navigate(R.id.nav_monitor);
        toggleConnection();
        navigate(R.id.nav_home);
    }

    private Dialog openDialog() {
        // With a null revision, the dialog relies on what home read from the crank on connecting,
        // 1.28.
        return openDialog(null);
    }

    private String message(String tag) {
        // Info dialogs are alerts, so their text sits in the platform's message view.
        return text(dialog(tag), android.R.id.message);
    }
}
