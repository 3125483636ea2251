// Stand-in for the platform's MetaModelManager: the model types by name, base types included.
package de.evbenia.model.metamodel.process;

import de.evbenia.environment.IApplicationComponent;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.BooleanTypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.DateTypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.DoubleTypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.IntegerTypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.StringTypeDefinition;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MetaModelManager implements IApplicationComponent {

  private final Map<String, TypeDefinition> types = new LinkedHashMap<String, TypeDefinition>();

  public MetaModelManager() {
    addType(StringTypeDefinition.INSTANCE);
    addType(IntegerTypeDefinition.INSTANCE);
    addType(DoubleTypeDefinition.INSTANCE);
    addType(BooleanTypeDefinition.INSTANCE);
    addType(DateTypeDefinition.INSTANCE);
  }

  @Override
  public String getId() {
    return "MetaModelManager";
  }

  @Override
  public double getPriorityLevel() {
    return 1;
  }

  public void addType(TypeDefinition td) {
    types.put(td.getName(), td);
  }

  /** The type of that name, or null. */
  public TypeDefinition getType(String name) {
    return types.get(name);
  }

  public List<TypeDefinition> getTypes() {
    return new ArrayList<TypeDefinition>(types.values());
  }
}
