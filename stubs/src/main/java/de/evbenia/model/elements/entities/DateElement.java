// Stand-in for the platform's DateElement: a date, shown through its formatter where one is set.
package de.evbenia.model.elements.entities;

import de.evbenia.model.evaluation.formatting.DateFormatter;

import java.time.LocalDate;

public class DateElement extends ValueElement {

  /** The default date of the Date type. */
  public static final LocalDate DEFAULT = LocalDate.EPOCH;

  public DateFormatter formatter;

  public DateElement(LocalDate value) {
    super(value);
  }

  @Override
  public String getStringValue() {
    return formatter != null ? formatter.format(this) : value.toString();
  }

  @Override
  public boolean isDefault() {
    return DEFAULT.equals(value);
  }
}
