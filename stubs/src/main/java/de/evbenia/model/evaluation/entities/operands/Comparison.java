// Stand-in for the platform's comparison operations: two operands joined by = (equal texts) or
// >.. (the left text starts with the right one), giving a boolean.
package de.evbenia.model.evaluation.entities.operands;

import de.evbenia.model.elements.entities.BooleanElement;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.evaluation.process.Evaluator;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.BooleanTypeDefinition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Comparison extends AbstractOperand {

  public final IOperand left;
  public final String operator;
  public final IOperand right;

  public Comparison(IOperand left, String operator, IOperand right) {
    this.left = left;
    this.operator = operator;
    this.right = right;
  }

  @Override
  protected String segmentText() {
    return left + " " + operator + " " + right;
  }

  @Override
  public TypeDefinition getSegmentType() {
    return BooleanTypeDefinition.INSTANCE;
  }

  /** Compares the first value of each side, evaluated on each input (or on none). */
  @Override
  public List<IElement> evaluateSegment(List<IElement> inputs, EvaluationContext ctx) throws EvaluationException {
    List<IElement> result = new ArrayList<IElement>();
    for (IElement input : inputs.isEmpty() ? Arrays.<IElement>asList((IElement) null) : inputs) {
      String l = first(Evaluator.evaluateElement(input, left, ctx));
      String r = first(Evaluator.evaluateElement(input, right, ctx));
      result.add(new BooleanElement("=".equals(operator) ? l.equals(r) : l.startsWith(r)));
    }
    return result;
  }

  private static String first(List<IElement> values) {
    return values.isEmpty() ? "" : values.get(0).getStringValue();
  }
}
