/*
 * Holds a software number and url as public fields with accessors, in the shape Firebase Realtime
 * Database maps, ignoring extra stored properties. Static helpers compare dotted version strings
 * by their numeric parts.
 */
package com.telnoria.inpeakmanager.utility;

import com.google.firebase.database.IgnoreExtraProperties;

@IgnoreExtraProperties
public class Soft {

    public String number;
    public String url;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public static boolean isNewVersion(String current, String newsoft) {
        String[] partsA = current.split("\\.");

        String[] partsB = newsoft.split("\\.");

        // The new string's parts are offset by one: its second and third parts are compared with
        // current's first and second, so current "2.4" against "1.2.5" compares 2 with 2, then 4
        // with 5, giving true.
        if (Integer.parseInt(partsA[0]) < Integer.parseInt(partsB[1])) {
            return true;
        } else if (Integer.parseInt(partsA[0]) == Integer.parseInt(partsB[1])) {
            return Integer.parseInt(partsA[1]) < Integer.parseInt(partsB[2]);
        } else {
            return false;
        }
    }

    public static boolean isAdoptingAvailble(String current) {
        String[] partsA = current.split("\\.");

       // Only the second part counts: "1.28" gives true, "9.27" false.
       return (Integer.parseInt(partsA[1]) > 27);

    }
}
