package de.evbenia.importing.ruleparsing.process;

import de.evbenia.importing.ruleparsing.entities.ColumnToken;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.ruleparsing.entities.parser.RulePartition;
import de.evbenia.model.ruleparsing.process.Lexer;

import java.util.List;

/**
 * Lexer for import rules: a name of one to three letters is a column (upper-cased), and so is the
 * word HIER. Longer names, names with digits or inner spaces stay names.
 */
public class ImportLexer extends Lexer {

	@Override
	public List<RulePartition> scan(String rule) {
		List<RulePartition> partitions = super.scan(rule);
		for (RulePartition p : partitions) {
			if (p.token == Tokens.NAME && (p.text.matches("[A-Za-z]{1,3}") || "HIER".equals(p.text))) {
				p.token = new ColumnToken();
				p.text = p.text.toUpperCase();
			}
		}
		return partitions;
	}
}
