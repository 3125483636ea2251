// Stand-in for the common part of the platform's operands: the links between the segments of a
// path, the types derived from them, and equality by the canonical text of the path and the type
// it starts from (so that partNo of Part and partNo of Assembly differ).
package de.evbenia.model.evaluation.entities.operands;

import de.evbenia.model.evaluation.entities.functions.IFilterFunction;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.BooleanTypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.DateTypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.DoubleTypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.IntegerTypeDefinition;
import de.evbenia.model.ruleparsing.entities.parser.RulePartition;

public abstract class AbstractOperand implements IOperand {

  /** The partition the operand was parsed from; analysis marks its errors there. */
  public RulePartition partition;
  protected IOperand parent;
  protected IOperand next;
  private IFilterFunction filter;

  /** The text of this segment alone, in canonical form. */
  protected abstract String segmentText();

  /** Appends the next segment to this one. */
  public void setNextSegment(AbstractOperand next) {
    this.next = next;
    next.parent = this;
  }

  @Override
  public TypeDefinition getBaseType() {
    return null;
  }

  @Override
  public PropertyDefinition getSegmentPropDef() {
    return null;
  }

  private IOperand last() {
    IOperand op = this;
    while (op.getNextSegment() != null) op = op.getNextSegment();
    return op;
  }

  @Override
  public TypeDefinition getResultingType() {
    return last().getSegmentType();
  }

  @Override
  public PropertyDefinition getResultingPropDef() {
    return last().getSegmentPropDef();
  }

  @Override
  public boolean isNumericType() {
    TypeDefinition td = getResultingType();
    return td == IntegerTypeDefinition.INSTANCE || td == DoubleTypeDefinition.INSTANCE || td == DateTypeDefinition.INSTANCE;
  }

  @Override
  public boolean isBooleanType() {
    return getResultingType() == BooleanTypeDefinition.INSTANCE;
  }

  @Override
  public boolean isDateType() {
    return getResultingType() == DateTypeDefinition.INSTANCE;
  }

  @Override
  public boolean isToManyRelationPath() {
    IOperand op = this;
    while (op.getParent() != null) op = op.getParent();
    for (; op != null; op = op.getNextSegment()) {
      if (op.getSegmentPropDef() != null && op.getSegmentPropDef().isToMany()) return true;
    }
    return false;
  }

  @Override
  public boolean isTypeSegment() {
    return false;
  }

  @Override
  public IOperand getParent() {
    return parent;
  }

  @Override
  public IOperand getNextSegment() {
    return next;
  }

  /** The language has no functions inside paths, so this is the next segment. */
  @Override
  public IOperand getNextRegularSegment() {
    return next;
  }

  @Override
  public IOperand getThisOrNextRelevantSegment() {
    return this;
  }

  @Override
  public boolean hasFilter() {
    return filter != null;
  }

  @Override
  public IFilterFunction getFilter() {
    return filter;
  }

  @Override
  public void setFilter(IFilterFunction filter) {
    this.filter = filter;
  }

  @Override
  public boolean equalsSegment(IOperand other) {
    return other instanceof AbstractOperand && segmentText().equals(((AbstractOperand) other).segmentText());
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof IOperand && toString().equals(obj.toString()) && getBaseType() == ((IOperand) obj).getBaseType();
  }

  @Override
  public int hashCode() {
    return toString().hashCode();
  }

  @Override
  public String toString() {
    return next != null ? segmentText() + "." + next : segmentText();
  }
}
