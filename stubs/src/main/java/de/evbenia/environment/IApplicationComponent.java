// Stand-in for the platform's IApplicationComponent: a part of the application that the
// environment holds under its id, initialises and starts in priority order.
package de.evbenia.environment;

public interface IApplicationComponent {

  String getId();

  default double getPriorityLevel() {
    return 10;
  }

  default void initialize(Environment env) {}

  default void start() {}

  default void dispose() {}
}
