// Stand-in for the platform's PropertyHandler: changes the relations of elements.
package de.evbenia.model.elements.process;

import de.evbenia.core.logging.I18NMessage;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.evaluation.entities.EvaluationMessage;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.metamodel.entities.PropertyDefinition;

public class PropertyHandler {

  /** Removes target from the owner's values of the property. */
  public static void unrelate(TypedElement owner, PropertyDefinition pd, TypedElement target)
      throws EvaluationException {
    if (owner == null || pd == null) throw new EvaluationException(new I18NMessage(EvaluationMessage.WrongPath, pd));
    owner.getValues(pd).remove(target);
  }
}
