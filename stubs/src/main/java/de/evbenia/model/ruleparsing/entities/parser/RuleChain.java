// Stand-in for the platform's RuleChain: the partitions of a rule and the operand parsed from them.
package de.evbenia.model.ruleparsing.entities.parser;

import de.evbenia.model.evaluation.entities.operands.IOperand;

import java.util.List;

public class RuleChain {

  public final List<RulePartition> partitions;
  public final IOperand operation;

  public RuleChain(List<RulePartition> partitions, IOperand operation) {
    this.partitions = partitions;
    this.operation = operation;
  }
}
