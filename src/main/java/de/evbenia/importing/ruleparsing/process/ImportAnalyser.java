package de.evbenia.importing.ruleparsing.process;

import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.parser.RuleChain;
import de.evbenia.model.ruleparsing.process.Analyzer;

/**
 * Analyser for rule chains of import files.
 */
public class ImportAnalyser extends Analyzer {


	
	/**
	 * Analyses the code of a rule chain and marks all misplaced tokens / rule 
	 * partitions as errors in the validation context. Furthermore also
	 * references to outside objects are checked.
	 * @param chain Parse tree to analyze. 
	 * @param ctx Validation context.
	 * @param baseTd Reference type used for quers. 
	 */
	public static void analyze(RuleChain chain, ValidationContext ctx, 
			TypeDefinition baseTd) {		
		
		// A null chain is skipped without touching the validation context, so a failed parse adds
		// no further errors here.
		if(chain == null) return;
			
		// Only the top operation of the chain is handed on; the base type goes with it so that
		// references can be checked against it.
		analyzeOperation(chain.operation, ctx, baseTd, null, null, false);

	}
	

}
