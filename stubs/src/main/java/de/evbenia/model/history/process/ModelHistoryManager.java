// Stand-in for the platform's ModelHistoryManager: an import transaction records the model's
// state, a rollback restores it, a commit drops the record.
package de.evbenia.model.history.process;

import de.evbenia.environment.Environment;
import de.evbenia.environment.IApplicationComponent;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.ModelKernelManager;
import de.evbenia.model.elements.process.TypeManager;
import de.evbenia.model.metamodel.entities.PropertyDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ModelHistoryManager implements IApplicationComponent {

  private Environment env;
  private Map<TypeManager, List<TypedElement>> elements;
  private Map<TypedElement, Map<PropertyDefinition, List<IElement>>> values;

  @Override
  public String getId() {
    return "HistoryManager";
  }

  @Override
  public void initialize(Environment env) {
    this.env = env;
  }

  public void startImportTransaction() {
    elements = new HashMap<TypeManager, List<TypedElement>>();
    values = new HashMap<TypedElement, Map<PropertyDefinition, List<IElement>>>();
    for (TypeManager tm : ((ModelKernelManager) env.getComponent("KernelManager")).typeManagers.values()) {
      elements.put(tm, new ArrayList<TypedElement>(tm.elements));
      for (TypedElement te : tm.elements) {
        Map<PropertyDefinition, List<IElement>> copy = new LinkedHashMap<PropertyDefinition, List<IElement>>();
        te.values.forEach((pd, list) -> copy.put(pd, new ArrayList<IElement>(list)));
        values.put(te, copy);
      }
    }
  }

  /** Restores the state recorded at the start of the transaction. */
  public void rollbackCurrentTransaction() {
    if (elements == null) return;
    for (TypeManager tm : ((ModelKernelManager) env.getComponent("KernelManager")).typeManagers.values()) {
      tm.elements.clear();
      tm.elements.addAll(elements.getOrDefault(tm, new ArrayList<TypedElement>()));
    }
    values.forEach((te, copy) -> {
      te.values.clear();
      te.values.putAll(copy);
    });
  }

  public void commitTransaction() {
    elements = null;
    values = null;
  }
}
