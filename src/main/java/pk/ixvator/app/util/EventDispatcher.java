/*
 * Publish-subscribe by string id, shared through one lazily created instance. Listeners register
 * for an id, and notify calls every listener registered for that id, in registration order, on the
 * calling thread. Removal works for a single id or for every id at once.
 */
package pk.ixvator.app.util;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;

public class EventDispatcher
{
    private static EventDispatcher eventDispatcher;

    /**
     * Maps each event id to its listeners; a list can become empty, but its id stays in the map.
     */
    private HashMap<String, ArrayList<EventListener>> listeners;

    private EventDispatcher()
    {
        listeners = new HashMap<>();
    }

    public static EventDispatcher getInstance()
    {
        if (eventDispatcher == null)
        {
            eventDispatcher = new EventDispatcher();
        }
        return eventDispatcher;
    }

    public void notify(String id)
    {
        // An id that no listener has ever registered for is ignored.
        if (listeners.containsKey(id))
        {
            // A copy, so that a listener may register or remove listeners while it is notified.
            ArrayList<EventListener> list = new ArrayList<>(listeners.get(id));
            for (EventListener listener : list)
            {
                listener.onEventDispatcherNotification(id);
            }
        }
    }

    public void register(EventListener listener, String id)
    {
        if (!listeners.containsKey(id))
            listeners.put(id, new ArrayList<EventListener>());
        ArrayList<EventListener> list = listeners.get(id);
        // Registering the same listener twice for one id has no effect, so it is called once per
        // notify.
        if (!list.contains(listener))
            list.add(listener);
    }

    public void remove(EventListener listener)
    {
        remove(listener, null);
    }

    public void remove(EventListener listener, @Nullable String id)
    {
        if (id == null)
        {
            // A null id removes the listener from every id; keys are only read here, never
            // removed, so the loop does not change the key set.
            for (String key : listeners.keySet())
            {
                remove(listener, key);
            }
        }
        else
        {
            if (listeners.containsKey(id))
                listeners.get(id).remove(listener);
        }
    }

    public interface EventListener
    {
        void onEventDispatcherNotification(String id);
    }
}
