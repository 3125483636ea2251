// Stand-in for the platform's Listener: handles the events of one type; a lower priority runs
// first.
package de.evbenia.core.notification;

public abstract class Listener {

  public final Object owner;
  public final EventType type;
  public final int priority;

  public Listener(Object owner, EventType type, int priority) {
    this.owner = owner;
    this.type = type;
    this.priority = priority;
  }

  public abstract void handleEvent(Notifier.Notification notification);
}
