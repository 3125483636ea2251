// Stand-in for the platform's Boolean base type.
package de.evbenia.model.metamodel.entities.basetypes;

import de.evbenia.model.elements.entities.BooleanElement;
import de.evbenia.model.metamodel.entities.TypeDefinition;

public class BooleanTypeDefinition extends TypeDefinition {

  public static final BooleanTypeDefinition INSTANCE = new BooleanTypeDefinition();

  private BooleanTypeDefinition() {
    super("Boolean");
  }

  @Override
  public boolean isBaseType() {
    return true;
  }

  /** Booleans and the text "true" (any case) give true; null and other texts give false. */
  @Override
  public Object adaptValue(Object value) {
    Object raw = plain(value);
    return new BooleanElement(raw != null && Boolean.parseBoolean(raw.toString()));
  }

  @Override
  public Object getDefaultValue() {
    return new BooleanElement(false);
  }
}
