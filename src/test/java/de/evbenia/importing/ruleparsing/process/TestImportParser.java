/*
 * Tests ImportParser built with a null validation context. parseUnchecked returns a column segment
 * whose text is upper-cased, and parseAndTest reports errors on the returned rule.
 */
package de.evbenia.importing.ruleparsing.process;

import de.evbenia.importing.ruleparsing.entities.ColumnSegment;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;
import de.evbenia.model.ruleparsing.entities.parser.ParsedRule;
import de.evbenia.model.ruleparsing.entities.parser.RulePartition;

import org.junit.Assert;
import org.junit.Test;

public class TestImportParser {



	
	@Test
	public void testSingleName() { 
		
		ImportParser parser = new ImportParser(null);	
		ColumnSegment seg = (ColumnSegment) parser.parseUnchecked("A");	
	
		Assert.assertNotNull(seg);
		Assert.assertEquals("A", seg.text);
		
	}
	
	
	@Test
	public void testMultiCharName() { 
		
		ImportParser parser = new ImportParser(null);	
		ColumnSegment seg = (ColumnSegment) parser.parseUnchecked("Aaa");	
	
		Assert.assertNotNull(seg);
		// Mixed-case input "Aaa" comes back upper-cased as "AAA", matching the lexer's column
		// handling.
		Assert.assertEquals("AAA", seg.text);
		
	}
	
	
	@Test
	public void testWrongName() { 
		
		ImportParser parser = new ImportParser(null);	
		// A column followed by a lowercase word gives exactly one error, and the first error is
		// read as a rule partition with NOT_VALID_ELEMENT_NAME.
		ParsedRule rule = parser.parseAndTest("A aa");
		Assert.assertEquals(1,rule.errors.size());
		Assert.assertEquals(ValidationError.NOT_VALID_ELEMENT_NAME, ((RulePartition) rule.errors.get(0)).error);
		
	}
	 

}
