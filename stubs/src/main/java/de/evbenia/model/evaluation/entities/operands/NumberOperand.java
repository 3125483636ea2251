// Stand-in for the platform's NumberOperand: a whole number.
package de.evbenia.model.evaluation.entities.operands;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.IntegerElement;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.IntegerTypeDefinition;

import java.util.Collections;
import java.util.List;

public class NumberOperand extends AbstractOperand {

  private final int value;

  public NumberOperand(int value) {
    this.value = value;
  }

  public int getIntValue() {
    return value;
  }

  @Override
  protected String segmentText() {
    return Integer.toString(value);
  }

  @Override
  public TypeDefinition getSegmentType() {
    return IntegerTypeDefinition.INSTANCE;
  }

  @Override
  public List<IElement> evaluateSegment(List<IElement> inputs, EvaluationContext ctx) {
    return Collections.<IElement>singletonList(new IntegerElement(value));
  }
}
