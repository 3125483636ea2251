package de.evbenia.importing.ruleparsing.process;

import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.process.NavRuleManager;

/**
 * Special {@link NavRuleManager} for import (excel) files.
 */
public class ImportNavRuleManager extends NavRuleManager {
	
	
	/**
	 * Creates a new manager with a parser that does no synchronization
	 * operations at all.
	 * @param td The base reference type that can be used for operations and evaluates as "this".  
	 * @param ctx Validation context for displaying error messages. 
	 */
	public ImportNavRuleManager(TypeDefinition td, ValidationContext ctx) { 
		// Delegates first so the import parser exists before the base type is set on the manager.
		this(ctx);
		setBaseType(td);
	}
	
	
	/**
	 * Creates a new manager with a parser that does no synchronization
	 * operations at all. <br>
	 * The caller has to set the base reference type manually via the 
	 * corresponding {@link RuleManager#setBaseType(TypeDefinition)} method.
	 * @param ctx Validation context for displaying error messages. 
	 */
	public ImportNavRuleManager(ValidationContext ctx) { 
		// The parser gets only the context here; the base type comes later, from the other
		// constructor or from the caller.
		super(new ImportParser(ctx));
	}
	


}
