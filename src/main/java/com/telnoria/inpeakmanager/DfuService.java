package com.telnoria.inpeakmanager;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Service of the Nordic DFU library that sends the new firmware to the crank.
 */
public class DfuService extends DfuBaseService
{

    @Override
    protected Class<? extends Activity> getNotificationTarget()
    {
        return DfuActivity.class;
    }
}
