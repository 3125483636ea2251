// Stand-in for the platform's IOperand: a segment of a parsed rule. A segment stands for the
// path from itself to its end.
package de.evbenia.model.evaluation.entities.operands;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.functions.IFilterFunction;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.util.List;

public interface IOperand {

  /** The type the segment starts from. */
  TypeDefinition getBaseType();

  /** The type of the segment's own value. */
  TypeDefinition getSegmentType();

  PropertyDefinition getSegmentPropDef();

  /** The type at the end of the path. */
  TypeDefinition getResultingType();

  PropertyDefinition getResultingPropDef();

  boolean isNumericType();

  boolean isBooleanType();

  boolean isDateType();

  /** True when a step of the whole path, before or after this segment, is a to-many relation. */
  boolean isToManyRelationPath();

  boolean isTypeSegment();

  IOperand getParent();

  IOperand getNextSegment();

  IOperand getNextRegularSegment();

  IOperand getThisOrNextRelevantSegment();

  boolean hasFilter();

  IFilterFunction getFilter();

  void setFilter(IFilterFunction filter);

  /** True when the other operand is the same single step (the rest of the path not compared). */
  boolean equalsSegment(IOperand other);

  /** Evaluates this one step on the inputs. */
  List<IElement> evaluateSegment(List<IElement> inputs, EvaluationContext ctx) throws EvaluationException;
}
