// Stand-in for the platform's IFilterFunction: a function that filters elements. The stand-in
// rule language has no filters, so the parser never produces one.
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.process.EvaluationException;

import java.util.List;

public interface IFilterFunction extends IOperand {

  List<IElement> evaluate(List<IElement> elements, EvaluationContext ctx) throws EvaluationException;
}
