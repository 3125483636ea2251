// Stand-in for the platform's NavigationSegment: one name of a path, resolved by the analyser
// to a property of the type before it or, as the first name, to a type (a type segment).
package de.evbenia.model.evaluation.entities.operands;

import de.evbenia.core.logging.I18NMessage;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationMessage;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.util.ArrayList;
import java.util.List;

public class NavigationSegment extends AbstractOperand {

  public final String name;
  /** The type the name is resolved in, or the type the name stands for. */
  public TypeDefinition baseType;
  public PropertyDefinition pd;

  public NavigationSegment(String name) {
    this.name = name;
  }

  @Override
  protected String segmentText() {
    return name;
  }

  @Override
  public TypeDefinition getBaseType() {
    return baseType;
  }

  @Override
  public TypeDefinition getSegmentType() {
    return pd != null ? pd.getType() : baseType;
  }

  @Override
  public PropertyDefinition getSegmentPropDef() {
    return pd;
  }

  @Override
  public boolean isTypeSegment() {
    return pd == null && baseType != null;
  }

  /**
   * A type segment keeps the inputs of its type, and with no input gives every element of the
   * type. A property step gives the values of the property of each input element.
   */
  @Override
  public List<IElement> evaluateSegment(List<IElement> inputs, EvaluationContext ctx) throws EvaluationException {
    List<IElement> result = new ArrayList<IElement>();
    if (isTypeSegment() && inputs.isEmpty()) {
      for (TypedElement te : ctx.validationCtx.getKernel().getTypeManager(baseType).getElements()) {
        result.add(new EvaluationResultSegment(null, this, te));
      }
      return result;
    }
    if (!isTypeSegment() && pd == null) throw new EvaluationException(new I18NMessage(EvaluationMessage.WrongPath, this));
    for (IElement input : inputs) {
      EvaluationResultSegment from = input instanceof TypedElement ? new EvaluationResultSegment((TypedElement) input)
          : input instanceof EvaluationResultSegment ? (EvaluationResultSegment) input : null;
      TypedElement te = from != null ? from.getTypedElement() : null;
      if (te == null) continue;
      if (isTypeSegment()) {
        if (te.getType() == baseType) result.add(from);
        continue;
      }
      for (IElement value : te.getValues(pd)) {
        EvaluationResultSegment segment = new EvaluationResultSegment(from, this, null);
        segment.setElement(value);
        result.add(segment);
      }
    }
    return result;
  }
}
