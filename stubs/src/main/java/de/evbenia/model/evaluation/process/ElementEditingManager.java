// Stand-in for the platform's ElementEditingManager: the element editor component, which the
// import only looks up.
package de.evbenia.model.evaluation.process;

import de.evbenia.environment.IApplicationComponent;

public class ElementEditingManager implements IApplicationComponent {

  @Override
  public String getId() {
    return "ElementEditor";
  }
}
