// Stand-in for the platform's Notifier: calls the listeners of an event type in priority order.
package de.evbenia.core.notification;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class Notifier {

  private static final List<Listener> listeners = new ArrayList<Listener>();

  public static class Notification {

    public final EventType type;

    public Notification(EventType type) {
      this.type = type;
    }
  }

  public static synchronized void addListener(Listener listener) {
    listeners.add(listener);
  }

  public static void notify(EventType type) {
    List<Listener> called = new ArrayList<Listener>();
    synchronized (Notifier.class) {
      for (Listener listener : listeners) {
        if (listener.type == type) called.add(listener);
      }
    }
    called.sort(Comparator.comparingInt(l -> l.priority));
    Notification notification = new Notification(type);
    for (Listener listener : called) {
      listener.handleEvent(notification);
    }
  }
}
