/*
 * Stands in for the system's service handling in a Robolectric test. A service is created once, on
 * first use, and its onBind result is registered for every bind intent naming it, so a later
 * bindService connects straight to it. await drives everything: each round it sorts the intents
 * Robolectric recorded as started into binds and real starts, hands the starts to onStartCommand,
 * runs the main looper, then destroys bound services nothing holds and rebuilds them for the next
 * bind.
 */
package com.mivorio.dev27966.app206338;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the app's services under Robolectric as the system does: a bind connects to the real service, an intent
 * a screen starts reaches the service's onStartCommand, and a service that was bound ends once it is neither started
 * nor bound any more.
 */
final class ServiceHost
{
    private final Application app;
    /**
     * An entry is removed only when endUnused destroys its service; makeBindable then puts a fresh
     * one back.
     */
    private final Map<String, Service> services = new HashMap<String, Service>();
    private final List<Intent> binds = new ArrayList<Intent>();
    private final Set<String> bound = new HashSet<String>();
    /**
     * Never cleared, so a started service stays held for the host's whole life.
     */
    private final Set<String> started = new HashSet<String>();
    /**
     * Pre-incremented, so the first start gets id 1.
     */
    private int startId;

    ServiceHost(Application app)
    {
        this.app = app;
        binds.add(new Intent(app, AudioCacheService.class));
        binds.add(new Intent("com.mivorio.dev27966.app206338.audio.action.START", null, app, AudioService.class));
        binds.add(new Intent("com.mivorio.dev27966.app206338.audio.action.PLAY", null, app, AudioService.class));
        makeBindable();
    }

    /** Makes each service that can be bound, where it is missing: the cache service first, as the audio service binds it. */
    private void makeBindable()
    {
        for (Intent bind : binds)
            service(bind.getComponent().getClassName());
    }

    /** The service, made at its first use; a bind to it from then on connects to it. */
    Service service(String className)
    {
        return services.computeIfAbsent(className, name -> {
            try
            {
                Service service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
                for (Intent bind : binds)
                    if (bind.getComponent().getClassName().equals(name))
                        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.onBind(bind));
                return service;
            }
            catch (ClassNotFoundException e)
            {
                throw new AssertionError(e);
            }
        });
    }

    /** Robolectric lists a bind among the started intents; the screens start no service with the intents they bind. */
    private boolean isBind(Intent intent)
    {
        for (Intent bind : binds)
            if (bind.filterEquals(intent) && !String.valueOf(bind.getAction()).endsWith(".PLAY"))
                return true;
        return false;
    }

    /**
     * Ends, and makes anew for the next bind, each bound service that no start holds and no bind of a screen or of a
     * service that is held.
     */
    private void endUnused()
    {
        // Robolectric's private record of each live connection's bind, read for the component that
        // connection points at.
        Map<ServiceConnection, Object> targets = ReflectionHelpers.getField(
            Shadow.extract(ShadowInstrumentation.getInstrumentation()), "serviceConnectionDataForServiceConnection");
        Set<String> held = new HashSet<String>(started);
        // Repeats until a pass adds nothing, so holds spread down chains: a screen's bind holds
        // the audio service, whose own bind then holds the cache service.
        for (boolean grew = true; grew; )
        {
            grew = false;
            for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections())
            {
                // A connection with no record ends the method, so nothing is destroyed this round.
                if (!targets.containsKey(connection))
                    return;
                // The connection's enclosing class stands for whoever bound; one that is not a
                // Service, such as a screen, always holds its target.
                Class<?> owner = connection.getClass().getEnclosingClass();
                if (!Service.class.isAssignableFrom(owner) || held.contains(owner.getName()))
                    grew |= held.add(ReflectionHelpers.<ComponentName>getField(targets.get(connection), "componentNameForBindService").getClassName());
            }
        }
        Set<String> ended = new HashSet<String>(bound);
        ended.removeAll(held);
        bound.removeAll(ended);
        for (String name : ended)
            services.remove(name).onDestroy();
        makeBindable();
    }

    /** Hands every started intent to its service and lets the main looper run, until the condition holds. */
    void await(BooleanSupplier condition)
    {
        // Ten-second deadline; the condition is tested only after a full round, so at least one
        // round always runs.
        long end = System.currentTimeMillis() + 10000;
        do
        {
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            {
                String name = intent.getComponent().getClassName();
                if (isBind(intent))
                    bound.add(name);
                else
                {
                    started.add(name);
                    service(name).onStartCommand(intent, 0, ++startId);
                }
            }
            // Tasks run here may start or bind more; those are drained next round, after endUnused
            // has seen any unbinds.
            shadowOf(Looper.getMainLooper()).idle();
            endUnused();
            if (condition.getAsBoolean())
                return;
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
        while (System.currentTimeMillis() < end);
        throw new AssertionError("Timed out");
    }
}
