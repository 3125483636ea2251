// Stand-in for the platform's EvaluationContext: the context rules are evaluated in.
package de.evbenia.model.evaluation.entities;

import de.evbenia.model.ruleparsing.entities.ValidationContext;

public class EvaluationContext {

  public final EvaluationContext parent;
  public final ValidationContext validationCtx;

  public EvaluationContext(EvaluationContext parent, ValidationContext validationCtx) {
    this.parent = parent;
    this.validationCtx = validationCtx;
  }
}
