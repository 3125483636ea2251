// Stand-in for the platform's Integer base type.
package de.evbenia.model.metamodel.entities.basetypes;

import de.evbenia.model.elements.entities.IntegerElement;
import de.evbenia.model.metamodel.entities.TypeDefinition;

public class IntegerTypeDefinition extends TypeDefinition {

  public static final IntegerTypeDefinition INSTANCE = new IntegerTypeDefinition();

  private IntegerTypeDefinition() {
    super("Integer");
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
    return new IntegerElement(raw instanceof Number ? ((Number) raw).intValue() : Integer.parseInt(raw.toString()));
  }

  @Override
  public Object getDefaultValue() {
    return new IntegerElement(0);
  }
}
