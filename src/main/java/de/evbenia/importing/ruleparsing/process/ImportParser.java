package de.evbenia.importing.ruleparsing.process;

import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.parser.RuleChain;
import de.evbenia.model.ruleparsing.entities.parser.RulePartition;
import de.evbenia.model.ruleparsing.process.Parser;

import java.util.List;

/**
 * The special {@link Parser} for (excel) import files. There is no special synchronization
 * needed for scanning the symbols. The import is supposed to be finished at 
 * the end of file. 
 */
public class ImportParser extends Parser {


	
	/**
	 * Creates a parser with a {@link Lexer} and stores the given validation
	 * context. No synchronization operations are inserted into the parse tree.
	 * @param vCtx Validation context. 
	 * @param td Reference type used for quers. 
	 */
	public ImportParser(ValidationContext vCtx, TypeDefinition td){	
		// Chains to the one-argument constructor so the import lexer is installed before the base
		// type is stored.
		this(vCtx);
		this.baseTd = td;
	}
	
	
	/**
	 * Creates a parser with a {@link Lexer} and stores the given validation
	 * context. No synchronization operations are inserted into the parse tree.<br>
	 * The parser needs a base reference type and has to be further initialised.
	 * @param ctx Validation context. 
	 */
	public ImportParser(ValidationContext ctx){	
		super(ctx);		
		// Import files are scanned with ImportLexer, which turns short letter groups into column
		// tokens.
		setLexer(new ImportLexer());		
	}
	
	
	/**
	 * Parses and analyses the given list of rule partitions and creates a rule chain.
	 * All errors occurring during the analysis are stored in the validation
	 * context.
	 * @param partitions List of rule partitions. 
	 * @return Parse tree as rule chain.
	 */
	protected RuleChain parse(List<RulePartition> partitions) {
		
		// The base type may still be null if only the one-argument constructor was used.
		RuleChain chain = parsePhase1And2(partitions);
		// Errors from the analysis go into the context instead of being thrown, so the chain is
		// returned even when it holds errors.
		ImportAnalyser.analyze(chain, this.ctx, this.baseTd);	
		return chain;
		
	}


}
