// Stand-in for the platform's ModelKernelManager: the model's elements, one type manager per type.
package de.evbenia.model.elements.process;

import de.evbenia.environment.IApplicationComponent;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.util.LinkedHashMap;
import java.util.Map;

public class ModelKernelManager implements IApplicationComponent {

  public final Map<TypeDefinition, TypeManager> typeManagers = new LinkedHashMap<TypeDefinition, TypeManager>();
  private int lastId;

  @Override
  public String getId() {
    return "KernelManager";
  }

  @Override
  public double getPriorityLevel() {
    return 2;
  }

  public TypeManager getTypeManager(TypeDefinition td) {
    return typeManagers.computeIfAbsent(td, k -> new TypeManager(this, k));
  }

  /** The element of that id, or null. */
  public TypedElement getElement(String id) {
    for (TypeManager tm : typeManagers.values()) {
      for (TypedElement te : tm.elements) {
        if (te.id.equals(id)) return te;
      }
    }
    return null;
  }

  /** A generated id that no element has yet: new1, new2, ... */
  String newId() {
    String id;
    do {
      id = "new" + ++lastId;
    } while (getElement(id) != null);
    return id;
  }
}
