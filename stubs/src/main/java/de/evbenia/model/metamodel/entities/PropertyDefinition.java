// Stand-in for the platform's PropertyDefinition: an attribute or relation of a model type.
package de.evbenia.model.metamodel.entities;

public class PropertyDefinition {

  public final String name;
  private final TypeDefinition type;
  private final boolean toMany;
  /** The default display format of the property's values, e.g. dd.MM.yyyy, or "". */
  public String defltFormat = "";

  public PropertyDefinition(String name, TypeDefinition type, boolean toMany) {
    this.name = name;
    this.type = type;
    this.toMany = toMany;
  }

  public TypeDefinition getType() {
    return type;
  }

  public boolean isToMany() {
    return toMany;
  }

  /** Converts the value to an element of the property's type. */
  public Object adaptValue(Object value) {
    return type.adaptValue(value);
  }

  @Override
  public String toString() {
    return name;
  }
}
