package de.evbenia.importing.entities;

import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.util.HashMap;
import java.util.Map;

public class ColumnMapping {

  public Map<TypeDefinition, PropertyMapping> pMappings = new HashMap<TypeDefinition, PropertyMapping>();

  public int index;
  public int mappingIndex;

  public PropertyMapping getPropertyMapping(TypeDefinition td) {
    return pMappings.get(td);
  }

  /**
   * A column is empty only when every property mapping is empty. A column with no mappings counts
   * as empty.
   */
  public boolean isEmpty() {
    for (PropertyMapping pm : pMappings.values()) {
      if (!pm.isEmpty()) { return false; }
    }

    return true;
  }
}
