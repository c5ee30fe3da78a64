// Stand-in for the Firebase Realtime Database SDK's DataSnapshot, for running this app here.
package com.google.firebase.database;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

public class DataSnapshot {

    private final JsonElement mValue;

    DataSnapshot(JsonElement value) {
        mValue = value;
    }

    /** The raw value: a String for a string leaf, null for a missing path. */
    public Object getValue() {
        return new Gson().fromJson(mValue, Object.class);
    }

    /** Fills the fields of valueType by name. */
    public <T> T getValue(Class<T> valueType) {
        return new Gson().fromJson(mValue, valueType);
    }
}
