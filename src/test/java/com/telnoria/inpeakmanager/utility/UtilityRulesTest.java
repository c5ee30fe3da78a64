/*
 * Checks the rules in the utility package: comparison of firmware revisions, PIN checking against
 * a stored hash, device recognition and identity, and how SharedPrefsManager keeps the saved
 * devices and the current one.
 */
package com.telnoria.inpeakmanager.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilityRulesTest {

    @Test
    public void softComparesInstalledPartsWithPublishedPartsOneAndTwo() {
        // The installed revision is compared with the two numbers after the PC prefix. A higher
        // published major wins (1.28 against 2.0), and a higher minor wins within the same major.
        // An equal revision is not new, and neither is anything below an installed 2.0.
        assertTrue(Soft.isNewVersion("1.28", "PC.2.0"));
        assertTrue(Soft.isNewVersion("1.28", "PC.1.30"));
        assertFalse(Soft.isNewVersion("1.30", "PC.1.30"));
        assertFalse(Soft.isNewVersion("2.0", "PC.1.30"));
        // Here 1.28 passes isAdoptingAvailble and 1.27 does not.
        assertTrue(Soft.isAdoptingAvailble("1.28"));
        assertFalse(Soft.isAdoptingAvailble("1.27"));
    }

    @Test
    public void pinPassesOnlyAgainstItsSha256() {
        String hash = "fe2592b42a727e977f055947385b709cc82b16b9a87f88c6abf3900d65d0cdc3";
        // Only the matching PIN passes; a different PIN fails against the same hash.
        assertTrue(LSCrypt.checkPassed("4321", hash));
        assertFalse(LSCrypt.checkPassed("1234", hash));
    }

    @Test
    public void deviceRulesGoByFirstWordAndAddress() {
        // Recognition needs a space after the first word, so a name with its number run on fails.
        assertTrue(LSDevice.isLSDevice("POWERCRANK 2"));
        assertFalse(LSDevice.isLSDevice("POWERCRANK2"));
        LSDevice a = new LSDevice("POWERCRANK 1", "AA", "bike");
        // isCurrent goes by address alone: names are ignored, a different address fails, and null
        // gives false.
        assertTrue(a.isCurrent(new LSDevice("other", "AA", "x")));
        assertFalse(a.isCurrent(new LSDevice("POWERCRANK 1", "BB", "bike")));
        assertFalse(a.isCurrent(null));
    }

    @Test
    public void nextDeviceStepsOnThenBackFromTheLastAndClearsWhenAlone() {
        SharedPrefsManager prefs = new SharedPrefsManager(RuntimeEnvironment.getApplication());
        // Two devices are saved, and only the first is marked current.
        prefs.putDevice(new LSDevice("POWERCRANK 1", "A1", "one"), true);
        prefs.putDevice(new LSDevice("POWERCRANK 2", "A2", "two"), false);
        LSDevice first = prefs.getCurrentDevice();
        // getMyNextDev makes the other device current and returns it.
        LSDevice next = prefs.getMyNextDev();
        assertEquals(next.getAddress(), prefs.getCurrentDevice().getAddress());
        // whichever order the store keeps, two steps come back to the first
        assertEquals(first.getAddress(), prefs.getMyNextDev().getAddress());

        // With one device left, stepping on finds no other device, returns null and also clears
        // the current device; with no current device, it returns null again.
        prefs.removeMyDevice(next);
        assertEquals(1, prefs.myDevsCount());
        assertNull(prefs.getMyNextDev());
        assertNull(prefs.getCurrentDevice());
        assertNull(prefs.getMyNextDev());   // with no current device
    }

    @Test
    public void editAndSoftNumberReachTheCurrentCopyOnlyForTheSameAddress() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPrefsManager prefs = new SharedPrefsManager(context);
        prefs.putDevice(new LSDevice("POWERCRANK 1", "A1", "one"), true);
        prefs.putDevice(new LSDevice("POWERCRANK 2", "A2", "two"), false);

        // Editing the device that is not current leaves the current device's copy untouched, while
        // the saved list takes the new name.
        prefs.editDevice(new LSDevice("POWERCRANK 2", "A2", "renamed"));
        assertEquals("one", prefs.getCurrentDevice().getCustomName());

        // saveSoftNumber is called with a name here, and the current device, whose name matches,
        // gets the revision.
        prefs.saveSoftNumber("POWERCRANK 1", "1.28");
        assertEquals("1.28", prefs.getCurrentDevice().getSoftNumber());
        for (LSDevice dev : prefs.getMyDevices())
            if (dev.getAddress().equals("A2"))
                assertEquals("renamed", dev.getCustomName());
    }
}
