// Stand-in for the platform's Environment: holds the application components by id.
package de.evbenia.environment;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Environment {

  private final Map<String, IApplicationComponent> components = new LinkedHashMap<String, IApplicationComponent>();

  public void addComponent(IApplicationComponent component) {
    components.put(component.getId(), component);
  }

  public Object getComponent(String id) {
    return components.get(id);
  }

  /** Initialises all components, then starts them, each time in order of priority level. */
  public void start() {
    List<IApplicationComponent> list = new ArrayList<IApplicationComponent>(components.values());
    list.sort(Comparator.comparingDouble(IApplicationComponent::getPriorityLevel));
    for (IApplicationComponent component : list) {
      component.initialize(this);
    }
    for (IApplicationComponent component : list) {
      component.start();
    }
  }
}
