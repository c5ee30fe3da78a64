/*
 * Robolectric tests of the devices section. They cover scanning with and without the location
 * permission, adding a scanned crank with a name and a PIN, and editing, deleting and picking the
 * current crank. They also check how the connect switch and home follow the saved list. Helpers
 * wrap the repeated steps: scan opens the section with the permission granted, tapScanned opens
 * the add dialog, save fills and submits it, and row finds a saved row by its custom name. Stored
 * state is checked directly through SharedPrefsManager.
 */
package com.telnoria.inpeakmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Animatable;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;

import com.telnoria.inpeakmanager.crank.PowerCrank;
import com.telnoria.inpeakmanager.utility.LSDevice;
import com.telnoria.inpeakmanager.utility.SharedPrefsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DevicesTest extends HostedCase {
    private static final String COARSE = Manifest.permission.ACCESS_COARSE_LOCATION;

    private SharedPrefsManager prefs() {
        return new SharedPrefsManager(host.app);
    }

    /** Saves a second crank, "POWERCRANK 102" named "Right", beside the stand-in; current if asked. */
    private void saveSecond(boolean current) {
        prefs().putDevice(new LSDevice("POWERCRANK 102", "C0:FF:EE:00:01:02", "Right"), current);
    }

    private ListView list(int id) {
        return host.top().findViewById(id);
    }

    /** Opens the devices section with the permission granted and lets its scan run 1.5 s. */
    private void scan(boolean saved) {
        shadowOf(host.app).grantPermissions(COARSE);
        openMain(saved);
        navigate(R.id.nav_devices);
        host.pump(1500);
    }

    private Dialog tapScanned() {
        ListView scanned = list(R.id.list_scan_result);
        scanned.performItemClick(scanned.getChildAt(0), 0, 0);
        host.pump(100);
        // Returns null when the tap opened no dialog tagged test, as in the offline case.
        return fragment("test") == null ? null : dialog("test");
    }

    private void save(Dialog add, String name, String pin) {
        ((EditText) add.findViewById(R.id.edit_edit_cust_name)).setText(name);
        ((EditText) add.findViewById(R.id.adding_edit_pin)).setText(pin);
        click(add.findViewById(R.id.adding_btn_save));
        host.pump(200);
    }

    /** The saved list's row showing customName. */
    private View row(String customName) {
        ListView mine = list(R.id.list_my_devices);
        // getChildAt covers only the rows currently laid out, so a row scrolled out of view is
        // reported as missing.
        for (int i = 0; i < mine.getChildCount(); i++)
            if (text(mine.getChildAt(i), R.id.row_my_device_cust_name).equals(customName))
                return mine.getChildAt(i);
        throw new AssertionError("no row " + customName);
    }

    private Dialog edit(String customName) {
        click(row(customName).findViewById(R.id.row_my_edit));
        return dialog("test");
    }

    private int connectSwitch() {
        // The connect switch must be visible only while a current crank is saved.
        return host.top().findViewById(R.id.switch_connect).getVisibility();
    }

    @Test
    public void scanListsTheCrankWithItsSignalAndStopsAfterFiveSecondsOrOnTheButton() {
        scan(false);
        ListView scanned = list(R.id.list_scan_result);
        assertEquals(1, scanned.getCount());
        View row = scanned.getChildAt(0);
        assertEquals(PowerCrank.NAME, text(row, R.id.row_scan_device_name));
        // The signal is checked through the image drawable's level, not through any text.
        assertEquals(46, ((ImageView) row.findViewById(R.id.row_scan_rssi)).getDrawable().getLevel());
        Button button = host.top().findViewById(R.id.devs_btn_scan);
        assertTrue(((Animatable) button.getBackground()).isRunning());
        // While scanning, the button text is anuluj and its background animation runs. A further
        // 3.6 s, 5.1 s from the start, brings the text back to Scan, which pins the five-second
        // stop.
        assertEquals("anuluj", button.getText().toString());
        host.pump(3600);
        assertEquals("Scan", button.getText().toString());
        assertFalse(((Animatable) button.getBackground()).isRunning());
        // After that, each tap toggles between scanning and stopped.
        click(button);
        assertEquals("anuluj", button.getText().toString());
        click(button);
        assertEquals("Scan", button.getText().toString());
    }

    @Test
    public void withoutThePermissionItAsksOrExplainsFirst() {
        MainActivity main = openMain(false);
        navigate(R.id.nav_devices);
        // Without the permission, opening the section requests ACCESS_COARSE_LOCATION and lists
        // nothing.
        assertEquals(COARSE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(0, list(R.id.list_scan_result).getCount());

        // Once a rationale should be shown, the scan button opens the rationale dialog instead.
        // Its OK requests the permission again with request code 34.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(COARSE, true);
        click(host.top().findViewById(R.id.devs_btn_scan));
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(host.app.getString(R.string.permission_sd_text), text(rationale, android.R.id.message));
        click(rationale.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(34, shadowOf(main).getLastRequestedPermission().requestCode);
    }

    @Test
    public void rightPinSavesTheFirstCrankAsCurrent() {
        scan(false);
        // The switch stays hidden while nothing is saved. Saving the first crank makes it current,
        // shows the switch, adds its row and empties the scanned list.
        assertEquals(View.GONE, connectSwitch());
        save(tapScanned(), "Left", PowerCrank.PIN);
        assertNull(fragment("test"));
        LSDevice current = prefs().getCurrentDevice();
        assertEquals(PowerCrank.NAME, current.getName());
        assertEquals("Left", current.getCustomName());
        assertEquals(View.VISIBLE, connectSwitch());
        row("Left");
        assertEquals(0, list(R.id.list_scan_result).getChildCount());
    }

    @Test
    public void aFurtherCrankLeavesTheScannedListAndIsNotFoundAgain() {
        // Right is already current, so saving a second crank keeps Right as current and brings the
        // count to 2. A new scan must not list the saved crank again.
        saveSecond(true);
        scan(false);
        save(tapScanned(), "Left", PowerCrank.PIN);
        assertEquals("Right", prefs().getCurrentDevice().getCustomName());
        assertEquals(2, prefs().myDevsCount());
        assertEquals(0, list(R.id.list_scan_result).getChildCount());
        click(host.top().findViewById(R.id.devs_btn_scan));
        host.pump(1500);
        assertEquals(0, list(R.id.list_scan_result).getChildCount());
    }

    @Test
    public void addDialogRefusesEmptyFieldsAndClearsAWrongPin() {
        scan(false);
        Dialog add = tapScanned();
        // An empty name gives the name error first. A name with an empty PIN gives the PIN error.
        // A wrong PIN, 1111, only clears the PIN field and keeps the dialog open, and nothing is
        // stored.
        save(add, "", "");
        assertEquals(host.app.getString(R.string.input_name_empty_error), text(add, R.id.adding_info_device_name));
        save(add, "Left", "");
        assertEquals(host.app.getString(R.string.input_pin_error), text(add, R.id.adding_info_pin));
        save(add, "Left", "1111");
        assertEquals("", text(add, R.id.adding_edit_pin));
        assertTrue(add.isShowing());
        assertEquals(0, prefs().myDevsCount());
    }

    @Test
    public void offlineAConnectionIsAskedForInstead() {
        scan(false);
        // With no active network, the tap opens no add dialog but an info dialog that asks for a
        // connection.
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertNull(tapScanned());
        assertEquals(host.app.getString(R.string.connection_required), text(dialog("info"), android.R.id.message));
    }

    @Test
    public void editRenamesButRefusesAnEmptyName() {
        scan(true);
        Dialog edit = edit("My crank");
        ((EditText) edit.findViewById(R.id.edit_edit_cust_name)).setText("");
        click(edit.findViewById(R.id.edit_btn_save));
        assertEquals(host.app.getString(R.string.input_name_empty_error), text(edit, R.id.adding_info_device_name));
        ((EditText) edit.findViewById(R.id.edit_edit_cust_name)).setText("Renamed");
        click(edit.findViewById(R.id.edit_btn_save));
        row("Renamed");
        assertEquals("Renamed", prefs().getCurrentDevice().getCustomName());
        assertEquals("Renamed", prefs().getMyDevices().get(0).getCustomName());
    }

    @Test
    public void deletingTheCurrentCrankMovesCurrentOnAndTheLastHidesTheSwitch() {
        saveSecond(false);
        scan(true);
        // Right is made current first, so deleting it shows current moving to the remaining crank.
        // Deleting that last crank clears current and hides the switch.
        click(row("Right").findViewById(R.id.row_my_selection));
        click(edit("Right").findViewById(R.id.edit_btn_delete));
        assertEquals("My crank", prefs().getCurrentDevice().getCustomName());
        assertEquals(View.VISIBLE, connectSwitch());
        click(edit("My crank").findViewById(R.id.edit_btn_delete));
        assertNull(prefs().getCurrentDevice());
        assertEquals(View.GONE, connectSwitch());
    }

    @Test
    public void radioPicksTheCurrentCrankAndHomeChangeStepsToTheNext() {
        saveSecond(false);
        scan(true);
        click(row("Right").findViewById(R.id.row_my_selection));
        assertTrue(((RadioButton) row("Right").findViewById(R.id.row_my_selection)).isChecked());
        assertFalse(((RadioButton) row("My crank").findViewById(R.id.row_my_selection)).isChecked());
        assertEquals("Right", prefs().getCurrentDevice().getCustomName());
        // Back returns to home, which shows the current crank. Its change button steps to the next
        // saved crank, here back to My crank at PowerCrank.ADDRESS.
        host.top().onBackPressed();
        host.pump(100);
        View home = fragment("home").getView();
        assertEquals("Right", text(home, R.id.info_dev_cust_name));
        click(home.findViewById(R.id.main_img_btn_change));
        assertEquals("My crank", text(home, R.id.info_dev_cust_name));
        assertEquals(PowerCrank.ADDRESS, prefs().getCurrentDevice().getAddress());
    }
}
