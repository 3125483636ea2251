// Stand-in for the platform's VariablesManager: holds the global evaluation context, which
// leads rule analysis and evaluation to the environment's metamodel and model.
package de.evbenia.model.variables.process;

import de.evbenia.environment.Environment;
import de.evbenia.environment.IApplicationComponent;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.ruleparsing.entities.ValidationContext;

public class VariablesManager implements IApplicationComponent {

  public EvaluationContext globalContext;

  @Override
  public String getId() {
    return "VariablesManager";
  }

  @Override
  public void initialize(Environment env) {
    ValidationContext vctx = new ValidationContext(null);
    vctx.env = env;
    globalContext = new EvaluationContext(null, vctx);
  }
}
