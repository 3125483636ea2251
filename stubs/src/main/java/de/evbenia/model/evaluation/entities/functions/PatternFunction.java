// Stand-in for the platform's PatternFunction: pattern(rule, "regex", group) gives the group of
// the first match of the regular expression in the rule's text, or "" when nothing matches.
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.StringElement;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.operands.AbstractOperand;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.NumberOperand;
import de.evbenia.model.evaluation.entities.operands.TextOperand;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.evaluation.process.Evaluator;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.StringTypeDefinition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PatternFunction extends AbstractOperand {

  /** The rule, the regular expression (a TextOperand) and the group (a NumberOperand). */
  public final List<IOperand> operands;

  public PatternFunction(List<IOperand> operands) {
    this.operands = operands;
  }

  @Override
  protected String segmentText() {
    StringBuilder sb = new StringBuilder("pattern(");
    for (IOperand op : operands) {
      sb.append(op == operands.get(0) ? "" : ", ").append(op);
    }
    return sb.append(')').toString();
  }

  @Override
  public TypeDefinition getSegmentType() {
    return StringTypeDefinition.INSTANCE;
  }

  @Override
  public List<IElement> evaluateSegment(List<IElement> inputs, EvaluationContext ctx) throws EvaluationException {
    Pattern pattern = Pattern.compile(((TextOperand) operands.get(1)).text);
    int group = ((NumberOperand) operands.get(2)).getIntValue();
    List<IElement> result = new ArrayList<IElement>();
    for (IElement input : inputs.isEmpty() ? Arrays.<IElement>asList((IElement) null) : inputs) {
      List<IElement> texts = Evaluator.evaluateElement(input, operands.get(0), ctx);
      Matcher m = pattern.matcher(texts.isEmpty() ? "" : texts.get(0).getStringValue());
      result.add(new StringElement(m.find() && group <= m.groupCount() ? m.group(group) : ""));
    }
    return result;
  }
}
