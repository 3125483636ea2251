// Stand-in for the platform's TextOperand: a quoted text, kept as written.
package de.evbenia.model.evaluation.entities.operands;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.StringElement;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.StringTypeDefinition;

import java.util.Collections;
import java.util.List;

public class TextOperand extends AbstractOperand {

  public final String text;

  public TextOperand(String text) {
    this.text = text;
  }

  @Override
  protected String segmentText() {
    return "\"" + text + "\"";
  }

  @Override
  public TypeDefinition getSegmentType() {
    return StringTypeDefinition.INSTANCE;
  }

  @Override
  public List<IElement> evaluateSegment(List<IElement> inputs, EvaluationContext ctx) {
    return Collections.<IElement>singletonList(new StringElement(text));
  }
}
