// Stand-in for the platform's Evaluator: evaluates rules on import rows and model elements, and
// builds and writes chains of result segments.
package de.evbenia.model.evaluation.process;

import de.evbenia.core.logging.I18NMessage;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationMessage;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.metamodel.entities.PropertyDefinition;

import java.util.ArrayList;
import java.util.List;

public class Evaluator {

  /**
   * Follows the rule from op to its end, one step after the other, starting from the input (a
   * row of imported fields, a result segment or an element). A null rule gives no value.
   */
  public static List<IElement> evaluateElement(IElement input, IOperand op, EvaluationContext ctx)
      throws EvaluationException {
    List<IElement> current = new ArrayList<IElement>();
    if (op == null) return current;
    if (input != null) current.add(input);
    for (IOperand step = op; step != null; step = step.getNextSegment()) {
      current = step.evaluateSegment(current, ctx);
    }
    return current;
  }

  /**
   * Builds a chain of new segments below base, one a step of the path (a leading type segment of
   * the base's type is passed over). Each holds what its parent's element has there, where that
   * is a single element or value. Returns the last segment.
   */
  public static EvaluationResultSegment extendElementCascade(EvaluationResultSegment base, IOperand path,
      EvaluationContext ctx) throws EvaluationException {
    IOperand step = path;
    if (step != null && step.isTypeSegment() && step.getSegmentType() == base.getType()) step = step.getNextSegment();
    if (step == null || step.getBaseType() != base.getType()) {
      throw new EvaluationException(new I18NMessage(EvaluationMessage.WrongPath, path));
    }
    EvaluationResultSegment parent = base;
    for (; step != null; step = step.getNextSegment()) {
      EvaluationResultSegment segment = new EvaluationResultSegment(parent, step, null);
      PropertyDefinition pd = step.getSegmentPropDef();
      TypedElement owner = parent.getTypedElement();
      if (owner != null && pd != null && !pd.isToMany() && owner.getValues(pd).size() == 1) {
        segment.setElement(owner.getValues(pd).get(0));
      }
      parent = segment;
    }
    return parent;
  }

  /**
   * Writes the chain from its top down to segment into the model: an attribute step sets the
   * value (adapted to the property's type) on its parent's element, a relation step relates its
   * element to its parent's: to-one replaces, to-many adds it if absent, after (or, with after
   * false, before) the element of previous where that is in the list. The last three flags of
   * the platform's signature are not used by the stand-in.
   */
  public static void executeElementCascade(EvaluationResultSegment segment, EvaluationResultSegment previous,
      boolean after, boolean unused1, boolean unused2, EvaluationContext ctx) {
    List<EvaluationResultSegment> chain = new ArrayList<EvaluationResultSegment>();
    for (EvaluationResultSegment s = segment; s.getParent() != null; s = s.getParent()) {
      chain.add(0, s);
    }
    for (EvaluationResultSegment s : chain) {
      TypedElement owner = s.getParent().getTypedElement();
      PropertyDefinition pd = s.getPd();
      if (owner == null || pd == null || s.getElement() == null) continue;
      List<IElement> values = owner.getValues(pd);
      if (pd.getType().isBaseType()) {
        values.clear();
        values.add((IElement) pd.adaptValue(s.getElement()));
      } else if (s.getTypedElement() == null) {
        continue;
      } else if (!pd.isToMany()) {
        values.clear();
        values.add(s.getTypedElement());
      } else if (!values.contains(s.getElement())) {
        int at = previous != null ? values.indexOf(previous.getElement()) : -1;
        values.add(at < 0 ? values.size() : after ? at + 1 : at, s.getTypedElement());
      }
    }
  }
}
