/*
 * Runs the app's activities and services under Robolectric the way the system would, after setting
 * the shadows up as a phone with Bluetooth LE, location and a network. settle drains the main
 * looper, then passes each started or finished activity and each started, stopped or bound service
 * to the Robolectric controllers. It repeats this until a pass finds nothing to do. pump advances
 * the looper's time in steps and settles after each step.
 */
package com.telnoria.inpeakmanager.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.telnoria.inpeakmanager.crank.PowerCrank;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The host that runs the app under Robolectric, doing a phone's part that Robolectric leaves out: a
 * phone with Bluetooth LE (on), location and a network, with the stand-in crank in range. It starts
 * the launcher activity and, while the main looper's time passes, opens the activities that the app
 * starts (pausing and stopping the ones covered, destroying the finished ones, handing back
 * results), creates, binds and stops its services. Intents for other apps are only recorded. It
 * taps nothing.
 */
public class AppHost {
    private static final long STEP = 10;
    static AppHost current;

    public final Application app = RuntimeEnvironment.getApplication();
    public final PowerCrank crank;
    /** Intents for components outside the app (browser, Bluetooth request, settings): only recorded. */
    public final List<Intent> outside = new ArrayList<>();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Screen> task = new ArrayList<>();   // bottom to top
    private final Map<ComponentName, Running> services = new HashMap<>();
    private final Map<ServiceConnection, Binding> bindings = new LinkedHashMap<>();

    private static class Screen {
        final ActivityController<?> controller;
        final Screen caller;
        final Intent intent;
        final int requestCode;
        boolean started, resumed;

        Screen(ActivityController<?> controller, Screen caller, Intent intent, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.intent = intent;
            this.requestCode = requestCode;
        }

        Activity activity() { return controller.get(); }
    }

    private static class Running {
        final ServiceController<?> controller;
        IBinder binder;
        boolean bound, rebind, started;
        int startId;

        Running(ServiceController<?> controller) { this.controller = controller; }

        Service service() { return controller.get(); }
    }

    private static class Binding {
        final ServiceConnection connection;
        final Intent intent;
        final ComponentName component;

        Binding(ServiceConnection connection, Intent intent, ComponentName component) {
            this.connection = connection;
            this.intent = intent;
            this.component = component;
        }
    }

    public AppHost() {
        if (!(Shadow.extract(app.getBaseContext()) instanceof HostContextImpl))
            throw new IllegalStateException("robolectric.properties must name the shadow " + HostContextImpl.class.getName());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        LocationManager location = app.getSystemService(LocationManager.class);
        shadowOf(location).setLocationEnabled(true);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        crank = new PowerCrank();
        current = this;
        // a new process: the local broadcast managers of an earlier run in this JVM are dropped
        for (Class<?> manager : new Class<?>[]{android.support.v4.content.LocalBroadcastManager.class,
                androidx.localbroadcastmanager.content.LocalBroadcastManager.class}) {
            try {
                Field instance = manager.getDeclaredField("mInstance");
                instance.setAccessible(true);
                instance.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The launcher icon: starts the launcher activity, or shows the app's task if it has one. */
    public Activity launch() {
        if (task.isEmpty()) {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            ActivityInfo info = app.getPackageManager().queryIntentActivities(launcher, 0).get(0).activityInfo;
            open(new Intent(launcher).setClassName(info.packageName, info.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), null, -1);
        }
        settle();
        return top();
    }

    /** The user leaves the app: every activity finishes (running services stay). */
    public void leave() {
        for (Screen s : task) s.activity().finish();
        settle();
    }

    /**
     * Lets ms milliseconds of the main looper's time pass (in 10 ms steps), doing the host's part
     * as they pass. No wall-clock time passes: work on other threads (java.util.Timer) needs a
     * real wait.
     */
    public void pump(long ms) {
        for (long t = 0; t < ms; t += STEP) {
            ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(Math.min(STEP, ms - t)));
            settle();
        }
    }

    /** The activity on top of the app's task, or null. */
    public Activity top() {
        return task.isEmpty() ? null : task.get(task.size() - 1).activity();
    }

    /** The running instance of an app service, or null. */
    public <T extends Service> T service(Class<T> type) {
        Running r = services.get(new ComponentName(app, type));
        return r == null ? null : type.cast(r.service());
    }

    private void settle() {
        boolean busy = true;
        while (busy) {
            ShadowLooper.shadowMainLooper().idle();
            busy = startActivities() | finishActivities() | startServices() | stopServices();
        }
        for (Screen s : task) shadowOf(s.activity()).setIsTaskRoot(s == task.get(0));
    }

    private boolean startActivities() {
        boolean any = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            any = true;
            ShadowActivity.IntentForResult forResult;
            do forResult = shadowOf(app).getNextStartedActivityForResult();
            while (forResult != null && forResult.intent != intent);
            ComponentName component = own(intent, false);
            if (component == null) outside.add(intent);
            else open(intent.getComponent() != null ? intent : new Intent(intent).setComponent(component),
                    task.isEmpty() ? null : task.get(task.size() - 1), forResult == null ? -1 : forResult.requestCode);
        }
        return any;
    }

    private void open(Intent intent, Screen caller, int requestCode) {
        Screen below = task.isEmpty() ? null : task.get(task.size() - 1);
        ActivityInfo info;
        try {
            info = app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Activity not in the manifest: " + intent, e);
        }
        // Only singleTop and FLAG_ACTIVITY_SINGLE_TOP reuse an instance here. Android also honours
        // singleTask, singleInstance and flags such as FLAG_ACTIVITY_CLEAR_TOP, but here they are
        // ignored, so any other start pushes a new instance onto the task.
        if (below != null && below.activity().getClass().getName().equals(info.name) && !below.activity().isFinishing()
                && (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0)) {
            below.controller.newIntent(intent);
            return;
        }
        if (below != null && below.resumed) {
            below.controller.pause();
            below.resumed = false;
        }
        Screen screen = new Screen(Robolectric.buildActivity(AppHost.<Activity>load(info.name), intent), caller, intent, requestCode);
        task.add(screen);
        screen.controller.create();
        if (!screen.activity().isFinishing()) {
            screen.controller.start().postCreate(null).resume().visible().topActivityResumed(true);
            screen.started = screen.resumed = true;
        }
        if (below != null && below.started && !below.activity().isFinishing()) {
            below.controller.stop();
            below.started = false;
        }
    }

    private boolean finishActivities() {
        boolean any = false;
        for (int i = task.size() - 1; i >= 0; i--) {
            Screen s = task.get(i);
            if (!s.activity().isFinishing()) continue;
            any = true;
            boolean top = i == task.size() - 1;
            if (s.resumed) s.controller.pause();
            task.remove(i);
            Screen next = top && !task.isEmpty() ? task.get(task.size() - 1) : null;
            if (next != null && next.activity().isFinishing()) next = null;
            if (next != null && !next.started) next.controller.restart();
            if (s.requestCode >= 0 && task.contains(s.caller)) {
                ShadowActivity finished = shadowOf(s.activity());
                shadowOf(s.caller.activity()).receiveResult(s.intent, finished.getResultCode(), finished.getResultIntent());
            }
            if (next != null && !next.resumed) {
                next.controller.resume().topActivityResumed(true);
                next.started = next.resumed = true;
            }
            if (s.started) s.controller.stop();
            s.controller.destroy();
        }
        return any;
    }

    private boolean startServices() {
        boolean any = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ComponentName component = own(intent, true);
            if (component == null) {
                outside.add(intent);
                continue;
            }
            any = true;
            Running r = services.containsKey(component) ? services.get(component) : create(component, intent);
            r.started = true;
            r.controller.withIntent(intent).startCommand(0, ++r.startId);
        }
        return any;
    }

    private boolean stopServices() {
        boolean any = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ComponentName component = own(intent, true);
            if (component != null && services.containsKey(component)) {
                // Android does not destroy a stopped service while a connection bound with
                // BIND_AUTO_CREATE remains. Here stopService destroys the service at once,
                // whatever its bindings.
                destroy(component);
                any = true;
            }
        }
        for (ComponentName component : new ArrayList<>(services.keySet())) {
            ShadowService s = shadowOf(services.get(component).service());
            if (s.isStoppedBySelf() && (s.getStopSelfId() == 0 || s.getStopSelfId() == services.get(component).startId)) {
                destroy(component);
                any = true;
            }
        }
        return any;
    }

    private Running create(ComponentName component, Intent intent) {
        Running r = new Running(Robolectric.buildService(AppHost.<Service>load(component.getClassName()), intent));
        services.put(component, r);
        r.controller.create();
        for (Binding b : new ArrayList<>(bindings.values()))
            if (b.component.equals(component)) connect(b, r);
        return r;
    }

    private void destroy(ComponentName component) {
        Running r = services.remove(component);
        for (Binding b : bindings.values())
            if (b.component.equals(component) && r.binder != null)
                main.post(() -> b.connection.onServiceDisconnected(component));
        r.controller.destroy();
    }

    /** Called by HostContextImpl: an app service is bound, and connected when (or once) it runs. */
    boolean bind(Intent intent, ServiceConnection connection, int flags) {
        ComponentName component = app == RuntimeEnvironment.getApplication() ? own(intent, true) : null;
        // Android can also bind an exported service of another app, but here an intent that
        // resolves outside the app gives false.
        if (component == null) return false;
        if (bindings.containsKey(connection)) return true;
        Binding b = new Binding(connection, new Intent(intent), component);
        bindings.put(connection, b);
        if (services.containsKey(component)) connect(b, services.get(component));
        else if ((flags & Context.BIND_AUTO_CREATE) != 0)
            main.post(() -> { if (bindings.get(connection) == b && !services.containsKey(component)) create(component, b.intent); });
        return true;
    }

    /** Called by HostContextImpl; false for a connection that Robolectric bound. */
    boolean unbind(ServiceConnection connection) {
        if (app != RuntimeEnvironment.getApplication()) return false;
        Binding b = bindings.remove(connection);
        if (b == null) {
            if (shadowOf(app).getBoundServiceConnections().contains(connection)) return false;
            throw new IllegalArgumentException("Service not registered: " + connection);
        }
        Running r = services.get(b.component);
        if (r != null && r.bound && bindings.values().stream().noneMatch(o -> o.component.equals(b.component))) {
            r.bound = false;
            r.rebind = r.service().onUnbind(b.intent);
            if (!r.started) destroy(b.component);
        }
        return true;
    }

    private void connect(Binding b, Running r) {
        // Android calls onBind once for each distinct intent, as compared by Intent.filterEquals,
        // and keeps a binder for each one. Here the binder from the first intent serves every
        // later binding of the service, whatever its intent.
        if (r.binder == null) r.binder = r.service().onBind(b.intent);
        else if (r.rebind && !r.bound) r.service().onRebind(b.intent);
        r.bound = true;
        r.rebind = false;
        main.post(() -> {
            if (bindings.get(b.connection) == b && services.get(b.component) == r && r.binder != null)
                b.connection.onServiceConnected(b.component, r.binder);
        });
    }

    /** The app's component that the intent names or resolves to, or null for another app's. */
    private ComponentName own(Intent intent, boolean service) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            PackageManager pm = app.getPackageManager();
            ResolveInfo ri = service ? pm.resolveService(intent, 0) : pm.resolveActivity(intent, 0);
            ComponentInfo info = ri == null ? null : service ? ri.serviceInfo : ri.activityInfo;
            if (info == null) return null;
            component = new ComponentName(info.packageName, info.name);
        }
        return app.getPackageName().equals(component.getPackageName()) ? component : null;
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<T> load(String name) {
        try {
            return (Class<T>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
