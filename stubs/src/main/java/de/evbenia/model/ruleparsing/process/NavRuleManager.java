// Stand-in for the platform's NavRuleManager: parses navigation rules on a base type.
package de.evbenia.model.ruleparsing.process;

import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.parser.ParsedRule;

public class NavRuleManager {

  protected final Parser parser;

  public NavRuleManager(Parser parser) {
    this.parser = parser;
  }

  public void setBaseType(TypeDefinition td) {
    parser.baseTd = td;
  }

  public ParsedRule parseAndTest(String rule) {
    return parser.parseAndTest(rule);
  }
}
