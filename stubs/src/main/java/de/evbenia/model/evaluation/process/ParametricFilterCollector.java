// Stand-in for the platform's ParametricFilterCollector: collects the filters of a container's
// paths whose values the user must enter. The stand-in rule language has no filters, so there is
// nothing to collect and nothing to ask.
package de.evbenia.model.evaluation.process;

import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.operands.IOperandsContainer;

public class ParametricFilterCollector {

  public ParametricFilterCollector(IOperandsContainer container) {}

  /** Finds the parametric filters of the container's paths: none in the stand-in language. */
  public void initialize(EvaluationContext ctx) {}

  /** Asks the user for the filter values; true unless the user cancels. */
  public boolean requestFilterValues() {
    return true;
  }
}
