// Stand-in for the platform's String base type.
package de.evbenia.model.metamodel.entities.basetypes;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.StringElement;
import de.evbenia.model.metamodel.entities.TypeDefinition;

public class StringTypeDefinition extends TypeDefinition {

  public static final StringTypeDefinition INSTANCE = new StringTypeDefinition();

  private StringTypeDefinition() {
    super("String");
  }

  @Override
  public boolean isBaseType() {
    return true;
  }

  @Override
  public Object adaptValue(Object value) {
    Object raw = value instanceof IElement ? ((IElement) value).getStringValue() : value;
    return new StringElement(raw != null ? raw.toString() : "");
  }

  @Override
  public Object getDefaultValue() {
    return new StringElement("");
  }
}
