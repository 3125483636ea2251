// Stand-in for the platform's Tokens: the token kinds of the rule language.
package de.evbenia.model.ruleparsing.entities.constants;

import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.NumberOperand;
import de.evbenia.model.evaluation.entities.operands.TextOperand;

public class Tokens {

  /** A name: letters, digits and underscores, with single inner spaces, starting with a letter. */
  public static final Token NAME = new Token("NAME");
  public static final Token WS = new Token("WS");
  public static final Token DOT = new Token(".");
  public static final Token OPEN = new Token("(");
  public static final Token CLOSE = new Token(")");
  public static final Token COMMA = new Token(",");
  public static final Token EQUALS = new Token("=");
  public static final Token STARTS_WITH = new Token(">..");
  public static final Token UNKNOWN = new Token("UNKNOWN");

  /** A quoted text; its content is kept as written. */
  public static final Token TEXT = new Token("TEXT") {
    @Override
    public IOperand createOperand(String text) {
      return new TextOperand(text.substring(1, text.length() - 1));
    }
  };

  public static final Token NUMBER = new Token("NUMBER") {
    @Override
    public IOperand createOperand(String text) {
      return new NumberOperand(Integer.parseInt(text));
    }
  };
}
