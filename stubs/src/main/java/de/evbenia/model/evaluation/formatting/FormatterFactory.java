// Stand-in for the platform's FormatterFactory: the formatter for the resulting type of a path.
package de.evbenia.model.evaluation.formatting;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.basetypes.IntegerTypeDefinition;

import java.util.ArrayList;
import java.util.List;

public class FormatterFactory {

  /** Text as it is; booleans and other values as their string value. */
  public static final IEvalResultFormatter DEFAULT = new IEvalResultFormatter() {

    @Override
    public String format(IElement element) {
      return element != null ? element.getStringValue() : "";
    }

    @Override
    public Object parse(String text) {
      return text;
    }
  };

  /** By the path's resulting type, with the last property's default format as pattern. */
  public static IEvalResultFormatter getFormatter(IOperand path) {
    if (path == null) return DEFAULT;
    PropertyDefinition pd = path.getResultingPropDef();
    String pattern = pd != null ? pd.defltFormat : "";
    if (path.isDateType()) return new DateFormatter(pattern, false);
    if (path.isNumericType()) return new NumberFormatter(pattern, path.getResultingType() == IntegerTypeDefinition.INSTANCE, false);
    return DEFAULT;
  }

  public static List<String> formatText(List<? extends IElement> elements, IEvalResultFormatter formatter) {
    List<String> texts = new ArrayList<String>();
    for (IElement element : elements) {
      texts.add(formatter.format(element));
    }
    return texts;
  }
}
