// Stand-in for the platform's Date base type.
package de.evbenia.model.metamodel.entities.basetypes;

import de.evbenia.model.elements.entities.DateElement;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.time.LocalDate;

public class DateTypeDefinition extends TypeDefinition {

  public static final DateTypeDefinition INSTANCE = new DateTypeDefinition();

  private DateTypeDefinition() {
    super("Date");
  }

  @Override
  public boolean isBaseType() {
    return true;
  }

  /** Dates and ISO texts (yyyy-MM-dd); null and "" give the default date, other texts throw. */
  @Override
  public Object adaptValue(Object value) {
    Object raw = plain(value);
    if (raw == null) return getDefaultValue();
    return new DateElement(raw instanceof LocalDate ? (LocalDate) raw : LocalDate.parse(raw.toString()));
  }

  @Override
  public Object getDefaultValue() {
    return new DateElement(DateElement.DEFAULT);
  }
}
