// Stand-in for the platform's RulePartition: a piece of rule text with its token kind and error.
package de.evbenia.model.ruleparsing.entities.parser;

import de.evbenia.model.ruleparsing.entities.constants.Token;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;

public class RulePartition {

  public String text;
  public Token token;
  public ValidationError error;

  public RulePartition(String text, Token token) {
    this.text = text;
    this.token = token;
  }

  @Override
  public String toString() {
    return text;
  }
}
