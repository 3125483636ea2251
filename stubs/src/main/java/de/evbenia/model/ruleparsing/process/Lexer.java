// Stand-in for the platform's rule Lexer: splits a rule into partitions (names, texts, numbers,
// white space, ".", "(", ")", ",", "=", ">..").
package de.evbenia.model.ruleparsing.process;

import de.evbenia.model.ruleparsing.entities.constants.Token;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;
import de.evbenia.model.ruleparsing.entities.parser.RulePartition;

import java.util.ArrayList;
import java.util.List;

public class Lexer {

  public List<RulePartition> scan(String rule) {
    List<RulePartition> partitions = new ArrayList<RulePartition>();
    int n = rule.length();
    int i = 0;
    while (i < n) {
      int start = i;
      char c = rule.charAt(i);
      Token token;
      if (Character.isWhitespace(c)) {
        while (i < n && Character.isWhitespace(rule.charAt(i))) i++;
        token = Tokens.WS;
      } else if (c == '"') {
        int end = rule.indexOf('"', i + 1);
        i = end < 0 ? n : end + 1;
        token = end < 0 ? Tokens.UNKNOWN : Tokens.TEXT;
      } else if (Character.isDigit(c)) {
        while (i < n && Character.isDigit(rule.charAt(i))) i++;
        token = Tokens.NUMBER;
      } else if (Character.isLetter(c)) {
        // a single space between two letters or digits stays inside the name
        while (i < n && (isNamePart(rule.charAt(i))
            || rule.charAt(i) == ' ' && i + 1 < n && isNamePart(rule.charAt(i + 1)) && isNamePart(rule.charAt(i - 1)))) {
          i++;
        }
        token = Tokens.NAME;
      } else if (rule.startsWith(">..", i)) {
        i += 3;
        token = Tokens.STARTS_WITH;
      } else {
        i++;
        token = c == '.' ? Tokens.DOT : c == '(' ? Tokens.OPEN : c == ')' ? Tokens.CLOSE
            : c == ',' ? Tokens.COMMA : c == '=' ? Tokens.EQUALS : Tokens.UNKNOWN;
      }
      RulePartition partition = new RulePartition(rule.substring(start, i), token);
      if (token == Tokens.UNKNOWN) partition.error = ValidationError.SYNTAX_ERROR;
      partitions.add(partition);
    }
    return partitions;
  }

  private static boolean isNamePart(char c) {
    return Character.isLetterOrDigit(c) || c == '_';
  }
}
