// Stand-in for the platform's TypedElement: an element of a model type holding its attribute
// values and related elements per property. Compared by identity.
package de.evbenia.model.elements.entities;

import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TypedElement implements IElement {

  public final TypeDefinition type;
  public String id;
  /** Values per property: one for an attribute or to-one relation, any number for to-many. */
  public final Map<PropertyDefinition, List<IElement>> values = new LinkedHashMap<PropertyDefinition, List<IElement>>();

  public TypedElement(TypeDefinition type, String id) {
    this.type = type;
    this.id = id;
  }

  public TypeDefinition getType() {
    return type;
  }

  /** The live list of values of the property. */
  public List<IElement> getValues(PropertyDefinition pd) {
    return values.computeIfAbsent(pd, k -> new ArrayList<IElement>());
  }

  @Override
  public Object getValue() {
    return this;
  }

  @Override
  public boolean getBooleanValue() {
    return false;
  }

  @Override
  public String getStringValue() {
    return id;
  }

  @Override
  public boolean isDefault() {
    return false;
  }

  @Override
  public int compareTo(IElement o) {
    return id.compareTo(o.getStringValue());
  }

  @Override
  public String toString() {
    return id;
  }
}
