// Stand-in for the platform's EvaluationMessage: the evaluator's messages. The keys are the
// English texts themselves, as this package has no messages.properties.
package de.evbenia.model.evaluation.entities;

import de.evbenia.core.logging.II18nMsg;

public enum EvaluationMessage implements II18nMsg {

  WrongPath("The path {0} does not lead to a property of the element.");

  private final String key;

  private EvaluationMessage(String key) {
    this.key = key;
  }

  @Override
  public String getKey() {
    return key;
  }
}
