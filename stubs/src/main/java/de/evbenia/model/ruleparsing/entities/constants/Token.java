// Stand-in for the platform's token kinds of the rule lexer.
package de.evbenia.model.ruleparsing.entities.constants;

import de.evbenia.model.evaluation.entities.operands.IOperand;

public class Token {

  public final String name;

  public Token(String name) {
    this.name = name;
  }

  /** The operand that a partition of this kind stands for on its own, or null. */
  public IOperand createOperand(String text) {
    return null;
  }

  @Override
  public String toString() {
    return name;
  }
}
