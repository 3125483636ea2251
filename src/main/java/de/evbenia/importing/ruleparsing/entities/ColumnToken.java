package de.evbenia.importing.ruleparsing.entities;

import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.ruleparsing.entities.constants.Token;

/**
 * The token kind of a column reference in an import rule, such as "F" or "HIER". The parser turns
 * a partition of this kind into a {@link ColumnSegment}.
 */
public class ColumnToken extends Token {

	public ColumnToken() {
		super("COLUMN");
	}

	@Override
	public IOperand createOperand(String text) {
		return new ColumnSegment(text);
	}
}
