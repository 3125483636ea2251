// Stand-in for the platform's DateFormatter: dates by a pattern such as dd.MM.yyyy.
package de.evbenia.model.evaluation.formatting;

import de.evbenia.model.elements.entities.IElement;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;

public class DateFormatter implements IEvalResultFormatter {

  private final DateTimeFormatter formatter;

  /** A blank pattern means yyyy-MM-dd; lenient accepts dates such as 31.02. by rolling over. */
  public DateFormatter(String pattern, boolean lenient) {
    String p = pattern == null || pattern.isBlank() ? "yyyy-MM-dd" : pattern;
    formatter = DateTimeFormatter.ofPattern(p.replace('y', 'u')).withResolverStyle(lenient ? ResolverStyle.LENIENT : ResolverStyle.STRICT);
  }

  @Override
  public String format(IElement element) {
    if (element == null) return "";
    return element.getValue() instanceof LocalDate ? formatter.format((LocalDate) element.getValue()) : element.getStringValue();
  }

  /** The date, or null for text it can't read. */
  @Override
  public Object parse(String text) {
    try {
      return LocalDate.parse(text.trim(), formatter);
    } catch (DateTimeParseException e) {
      return null;
    }
  }
}
