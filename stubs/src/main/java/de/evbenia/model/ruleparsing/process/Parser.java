// Stand-in for the platform's rule Parser. Grammar of the stand-in language:
//   rule    := operand [ ("=" | ">..") operand ]
//   operand := TEXT | NUMBER | a token with its own operand (a column) | call | path
//   call    := "pattern" "(" rule "," TEXT "," NUMBER ")"
//   path    := NAME { "." NAME }
// Syntax errors are marked on the partitions; analysis then resolves the names of paths.
package de.evbenia.model.ruleparsing.process;

import de.evbenia.model.evaluation.entities.functions.PatternFunction;
import de.evbenia.model.evaluation.entities.operands.AbstractOperand;
import de.evbenia.model.evaluation.entities.operands.Comparison;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.NavigationSegment;
import de.evbenia.model.evaluation.entities.operands.NumberOperand;
import de.evbenia.model.evaluation.entities.operands.TextOperand;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;
import de.evbenia.model.ruleparsing.entities.parser.ParsedRule;
import de.evbenia.model.ruleparsing.entities.parser.RuleChain;
import de.evbenia.model.ruleparsing.entities.parser.RulePartition;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class Parser {

  protected ValidationContext ctx;
  /** The type that the first name of a path is looked up in. */
  protected TypeDefinition baseTd;
  private Lexer lexer = new Lexer();

  private List<RulePartition> tokens;
  private int pos;

  public Parser(ValidationContext ctx) {
    this.ctx = ctx;
  }

  public Parser(ValidationContext ctx, TypeDefinition td) {
    this(ctx);
    this.baseTd = td;
  }

  public void setLexer(Lexer lexer) {
    this.lexer = lexer;
  }

  /** Lexes, parses and analyses the rule; every partition with an error is in the result. */
  public ParsedRule parseAndTest(String rule) {
    RuleChain chain = parse(lexer.scan(rule != null ? rule : ""));
    List<RulePartition> errors = new ArrayList<RulePartition>();
    for (RulePartition p : chain.partitions) {
      if (p.error != null) errors.add(p);
    }
    return new ParsedRule(chain.operation, errors);
  }

  /** Parses the rule without analysing its names. */
  public IOperand parseUnchecked(String rule) {
    return parsePhase1And2(lexer.scan(rule)).operation;
  }

  protected RuleChain parse(List<RulePartition> partitions) {
    RuleChain chain = parsePhase1And2(partitions);
    Analyzer.analyzeOperation(chain.operation, ctx, baseTd, null, null, false);
    return chain;
  }

  /** Phase 1 leaves out white space, phase 2 builds the operands. */
  protected synchronized RuleChain parsePhase1And2(List<RulePartition> partitions) {
    tokens = new ArrayList<RulePartition>();
    for (RulePartition p : partitions) {
      if (p.token != Tokens.WS) tokens.add(p);
    }
    pos = 0;
    IOperand operation = tokens.isEmpty() ? null : rule();
    if (pos < tokens.size()) mark(tokens.get(pos));
    return new RuleChain(partitions, operation);
  }

  private IOperand rule() {
    IOperand left = operand();
    RulePartition p = peek();
    if (p != null && (p.token == Tokens.EQUALS || p.token == Tokens.STARTS_WITH)) {
      pos++;
      return new Comparison(left, p.text, operand());
    }
    return left;
  }

  private IOperand operand() {
    RulePartition p = peek();
    if (p == null) {
      mark(tokens.get(tokens.size() - 1));
      return null;
    }
    pos++;
    IOperand op = p.token.createOperand(p.text);
    if (op instanceof AbstractOperand) {
      ((AbstractOperand) op).partition = p;
      return op;
    }
    if (p.token != Tokens.NAME) {
      mark(p);
      return null;
    }
    if (peek() != null && peek().token == Tokens.OPEN) return call(p);
    NavigationSegment first = path(p);
    NavigationSegment last = first;
    while (peek() != null && peek().token == Tokens.DOT) {
      pos++;
      RulePartition name = peek();
      if (name == null || name.token != Tokens.NAME) {
        mark(name != null ? name : p);
        break;
      }
      pos++;
      NavigationSegment next = path(name);
      last.setNextSegment(next);
      last = next;
    }
    return first;
  }

  private NavigationSegment path(RulePartition p) {
    NavigationSegment segment = new NavigationSegment(p.text);
    segment.partition = p;
    return segment;
  }

  private IOperand call(RulePartition name) {
    pos++;
    List<IOperand> args = new ArrayList<IOperand>();
    args.add(rule());
    while (peek() != null && peek().token == Tokens.COMMA) {
      pos++;
      args.add(rule());
    }
    RulePartition close = peek();
    if (close == null || close.token != Tokens.CLOSE) {
      mark(close != null ? close : name);
    } else {
      pos++;
    }
    if (!"pattern".equals(name.text) || args.size() != 3 || !(args.get(1) instanceof TextOperand)
        || !(args.get(2) instanceof NumberOperand) || !isPattern(((TextOperand) args.get(1)).text)) {
      mark(name);
    }
    return new PatternFunction(args);
  }

  private static boolean isPattern(String regex) {
    try {
      Pattern.compile(regex);
      return true;
    } catch (PatternSyntaxException e) {
      return false;
    }
  }

  private RulePartition peek() {
    return pos < tokens.size() ? tokens.get(pos) : null;
  }

  private static void mark(RulePartition p) {
    if (p.error == null) p.error = ValidationError.SYNTAX_ERROR;
  }
}
