package com.telnoria.inpeakmanager.host;

import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Part of the host that runs the app under Robolectric (named in robolectric.properties): hands
 * bindService and unbindService for the app's own services to the AppHost, which connects a
 * binding only to a running service, as Android does. Everything else stays Robolectric's.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class HostContextImpl extends ShadowContextImpl {

    @Implementation
    @Override
    protected boolean bindService(Intent service, ServiceConnection connection, int flags) {
        AppHost host = AppHost.current;
        return host != null && host.bind(service, connection, flags) || super.bindService(service, connection, flags);
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
        AppHost host = AppHost.current;
        if (host == null || !host.unbind(connection)) super.unbindService(connection);
    }
}
