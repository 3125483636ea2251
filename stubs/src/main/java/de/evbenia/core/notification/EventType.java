// Stand-in for the platform's EventType: an event kind that listeners register for.
package de.evbenia.core.notification;

public class EventType {
}
