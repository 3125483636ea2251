// Stand-in for the platform's EvaluationResultSegment: one step of an evaluated path, holding
// the operand of the step, the element or value found there, and the segment it came from.
package de.evbenia.model.evaluation.entities;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.NavigationSegment;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;

public class EvaluationResultSegment implements IElement {

  public final IOperand operand;
  /** Set on the base segment of every import line. */
  public EvaluationContext lineContext;
  public boolean hasNewValue;
  public boolean multipleCandidates;

  private final EvaluationResultSegment parent;
  private final TypeDefinition type;
  private IElement element;

  /** A segment below the parent whose operand is a type segment of the given type. */
  public EvaluationResultSegment(EvaluationResultSegment parent, TypeDefinition td) {
    NavigationSegment typeSegment = new NavigationSegment(td.getName());
    typeSegment.baseType = td;
    this.operand = typeSegment;
    this.parent = parent;
    this.type = td;
  }

  public EvaluationResultSegment(TypedElement te) {
    this(null, te.getType());
    this.element = te;
  }

  /** The step path from the parent segment, holding the element found there. */
  public EvaluationResultSegment(EvaluationResultSegment parent, IOperand path, TypedElement element) {
    this.operand = path;
    this.parent = parent;
    this.type = path.getSegmentType();
    this.element = element;
  }

  public TypeDefinition getType() {
    return type;
  }

  public EvaluationResultSegment getParent() {
    return parent;
  }

  public IElement getElement() {
    return element;
  }

  /** Refuses (false, no change) a typed element of another type. */
  public boolean setElement(IElement element) {
    if (element instanceof TypedElement && ((TypedElement) element).getType() != type) return false;
    this.element = element;
    return true;
  }

  public TypedElement getTypedElement() {
    return element instanceof TypedElement ? (TypedElement) element : null;
  }

  /** The property of the segment's step, null for a segment without a property step. */
  public PropertyDefinition getPd() {
    return operand.getSegmentPropDef();
  }

  public boolean isLineBase() {
    return lineContext != null;
  }

  @Override
  public Object getValue() {
    return element != null ? element.getValue() : null;
  }

  @Override
  public boolean getBooleanValue() {
    return element != null && element.getBooleanValue();
  }

  @Override
  public String getStringValue() {
    return element != null ? element.getStringValue() : "";
  }

  @Override
  public boolean isDefault() {
    return element == null || element.isDefault();
  }

  @Override
  public int compareTo(IElement o) {
    return getStringValue().compareTo(o.getStringValue());
  }

  @Override
  public String toString() {
    return operand + "=" + getStringValue();
  }
}
