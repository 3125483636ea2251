// Stand-in for the platform's EvaluationException: a rule could not be evaluated.
package de.evbenia.model.evaluation.process;

import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.II18nMsg;

public class EvaluationException extends Exception {

  private static final long serialVersionUID = 1L;

  public EvaluationException(II18nMsg key) {
    this(new I18NMessage(key));
  }

  public EvaluationException(I18NMessage msg) {
    super(msg.getText());
  }
}
