// Stand-in for the platform's ParsedRule: a parsed and analysed rule with its erroneous
// partitions.
package de.evbenia.model.ruleparsing.entities.parser;

import de.evbenia.model.evaluation.entities.operands.IOperand;

import java.util.List;

public class ParsedRule {

  public final List<RulePartition> errors;
  private final IOperand path;

  public ParsedRule(IOperand path, List<RulePartition> errors) {
    this.path = path;
    this.errors = errors;
  }

  /** The parsed operand, or null when the rule has errors. */
  public IOperand getCorrectPath() {
    return errors.isEmpty() ? path : null;
  }
}
