// Stand-in for the platform's NumberFormatter: numbers by a decimal pattern such as #,##0.00.
package de.evbenia.model.evaluation.formatting;

import de.evbenia.model.elements.entities.IElement;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParsePosition;
import java.util.Locale;

public class NumberFormatter implements IEvalResultFormatter {

  private final DecimalFormat format;
  private final boolean integer;

  /** A blank pattern means plain digits; grouping allows grouping separators in the text. */
  public NumberFormatter(String pattern, boolean integer, boolean grouping) {
    String p = pattern == null || pattern.isBlank() ? (integer ? "0" : "0.##########") : pattern;
    format = new DecimalFormat(p, DecimalFormatSymbols.getInstance(Locale.ROOT));
    format.setGroupingUsed(grouping && format.getGroupingSize() > 0);
    format.setParseIntegerOnly(integer);
    this.integer = integer;
  }

  @Override
  public String format(IElement element) {
    if (element == null) return "";
    return element.getValue() instanceof Number ? format.format(element.getValue()) : element.getStringValue();
  }

  /** The number, null for blank text; text that is no number throws IllegalArgumentException. */
  @Override
  public Object parse(String text) {
    if (text == null || text.isBlank()) return null;
    ParsePosition pos = new ParsePosition(0);
    Number n = format.parse(text.trim(), pos);
    if (n == null || pos.getIndex() != text.trim().length()) throw new IllegalArgumentException("Not a number: " + text);
    return integer ? (Object) n.intValue() : (Object) n.doubleValue();
  }
}
