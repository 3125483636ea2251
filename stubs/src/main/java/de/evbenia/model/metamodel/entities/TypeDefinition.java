// Stand-in for the platform's TypeDefinition: a model type with its properties. The base types
// (String, Integer, Double, Boolean, Date) are subclasses in the basetypes package.
package de.evbenia.model.metamodel.entities;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;

import java.util.ArrayList;
import java.util.List;

public class TypeDefinition {

  private final String name;
  public final List<PropertyDefinition> properties = new ArrayList<PropertyDefinition>();

  public TypeDefinition(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public PropertyDefinition getProperty(String name) {
    for (PropertyDefinition pd : properties) {
      if (pd.name.equals(name)) return pd;
    }
    return null;
  }

  public boolean isBaseType() {
    return false;
  }

  /** A model type accepts only its own elements; null stays null. */
  public Object adaptValue(Object value) {
    Object raw = value instanceof EvaluationResultSegment ? ((EvaluationResultSegment) value).getElement() : value;
    if (raw == null || raw instanceof TypedElement && ((TypedElement) raw).getType() == this) return raw;
    throw new IllegalArgumentException(raw + " is no " + name);
  }

  public Object getDefaultValue() {
    return null;
  }

  /**
   * The plain value of an element (of a result segment, that of its element) for the base types'
   * conversions; null and "" give null.
   */
  protected static Object plain(Object value) {
    if (value instanceof IElement) value = ((IElement) value).getValue();
    if (value instanceof String && ((String) value).trim().isEmpty()) return null;
    return value instanceof String ? ((String) value).trim() : value;
  }

  @Override
  public String toString() {
    return name;
  }
}
