// Stand-in for the platform's IOperandsContainer: an owner of parsed rules.
package de.evbenia.model.evaluation.entities.operands;

import java.util.List;

public interface IOperandsContainer {

  List<IOperand> getPaths();
}
