// Stand-in for the platform's AbstractPushThroughFunction: a function inside a path that hands
// its input on. The stand-in rule language has none, so the parser never produces one.
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.evaluation.entities.operands.AbstractOperand;

public abstract class AbstractPushThroughFunction extends AbstractOperand {
}
