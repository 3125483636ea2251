// Stand-in for the platform's ParametricFilterCollector: collects the filters of a container's
// paths whose values the user must enter. The stand-in rule language has no filters, so it
// finds none and has nothing to ask.
package de.evbenia.model.evaluation.process;

import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.functions.IFilterFunction;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.IOperandsContainer;

import java.util.ArrayList;
import java.util.List;

public class ParametricFilterCollector {

  private final IOperandsContainer container;
  private final List<IFilterFunction> filters = new ArrayList<IFilterFunction>();

  public ParametricFilterCollector(IOperandsContainer container) {
    this.container = container;
  }

  public void initialize(EvaluationContext ctx) {
    filters.clear();
    for (IOperand path : container.getPaths()) {
      for (IOperand step = path; step != null; step = step.getNextSegment()) {
        if (step.hasFilter()) filters.add(step.getFilter());
      }
    }
  }

  /** Asks the user for the filter values; true unless the user cancels, which never happens here. */
  public boolean requestFilterValues() {
    return true;
  }
}
