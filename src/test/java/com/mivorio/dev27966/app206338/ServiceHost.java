package com.mivorio.dev27966.app206338;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;

/**
 * Runs the app's services under Robolectric as the system does: a bind connects to the real service, and an
 * intent a screen starts reaches the service's onStartCommand.
 */
final class ServiceHost
{
    private final Application app;
    private final Map<String, Service> services = new HashMap<String, Service>();
    private final List<Intent> binds = new ArrayList<Intent>();
    private int startId;

    ServiceHost(Application app)
    {
        this.app = app;
        AudioService audio = (AudioService) service(AudioService.class.getName());
        bindable(new Intent("com.mivorio.dev27966.app206338.audio.action.START", null, app, AudioService.class), audio);
        bindable(new Intent(audio.getPlayAction(), null, app, AudioService.class), audio);
        bindable(new Intent(app, AudioCacheService.class), service(AudioCacheService.class.getName()));
    }

    private void bindable(Intent intent, Service service)
    {
        binds.add(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    Service service(String className)
    {
        return services.computeIfAbsent(className, name -> {
            try
            {
                return Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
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
            if (bind.filterEquals(intent) && !((AudioService) service(AudioService.class.getName())).getPlayAction().equals(bind.getAction()))
                return true;
        return false;
    }

    /** Hands every started intent to its service and lets the main looper run, until the condition holds. */
    void await(BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 10000;
        do
        {
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
                if (!isBind(intent))
                    service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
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
