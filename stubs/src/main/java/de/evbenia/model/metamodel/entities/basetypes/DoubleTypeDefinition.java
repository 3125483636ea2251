// Stand-in for the platform's Double base type.
package de.evbenia.model.metamodel.entities.basetypes;

import de.evbenia.model.elements.entities.DoubleElement;
import de.evbenia.model.metamodel.entities.TypeDefinition;

public class DoubleTypeDefinition extends TypeDefinition {

  public static final DoubleTypeDefinition INSTANCE = new DoubleTypeDefinition();

  private DoubleTypeDefinition() {
    super("Double");
  }

  @Override
  public boolean isBaseType() {
    return true;
  }

  /** Numbers and number texts; null and "" give 0, other texts throw. */
  @Override
  public Object adaptValue(Object value) {
    Object raw = plain(value);
    if (raw == null) return getDefaultValue();
    return new DoubleElement(raw instanceof Number ? ((Number) raw).doubleValue() : Double.parseDouble(raw.toString()));
  }

  @Override
  public Object getDefaultValue() {
    return new DoubleElement(0);
  }
}
