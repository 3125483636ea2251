/*
 * Tests how ImportLexer splits one line of text into rule partitions. Runs of one or three letters
 * become upper-cased column tokens, and "HIER" is also a column token. Four-letter words, and
 * words with a space or a digit, stay as one unchanged name partition. Each test builds its own
 * lexer, scans one string and checks the partition count, text and token kind. The last test shows
 * mixed input split into column, whitespace, operator and quoted-text partitions.
 */
package de.evbenia.importing.ruleparsing.process;

import de.evbenia.importing.ruleparsing.entities.ColumnToken;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.ruleparsing.entities.parser.RulePartition;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/**
 * Basic tests for scanning a line of text of an Excel file.
 */
public class TestImportLexer {

	
	
	@Test
	public void testOneChar() { 
		
		ImportLexer lexer = new ImportLexer();			
		List<RulePartition> list = lexer.scan("a");	
	
		Assert.assertEquals(1, list.size());	
		
		RulePartition p = list.get(0);	
		Assert.assertEquals("A", p.text);	// convert to single upper case letter
		Assert.assertTrue(p.token instanceof ColumnToken);
		
		
	}
	
	
	@Test
	public void testMoreChar() { 
		
		ImportLexer lexer = new ImportLexer();			
		List<RulePartition> list = lexer.scan("aaa");	
	
		Assert.assertEquals(1, list.size());	
		
		RulePartition p = list.get(0);	
		Assert.assertEquals("AAA", p.text);	// convert to 3 char upper case string
		Assert.assertTrue(p.token instanceof ColumnToken);
		
		
	}
	
	@Test
	public void testHierarchyChars() { 
		
		ImportLexer lexer = new ImportLexer();			
		// "HIER" has four letters yet still gives a column token, unlike "aaaa" below, so length
		// alone does not decide the token kind.
		List<RulePartition> list = lexer.scan("HIER");	
	
		Assert.assertEquals(1, list.size());	
		
		RulePartition p = list.get(0);	
		Assert.assertEquals("HIER", p.text);	// case is preserved
		Assert.assertTrue(p.token instanceof ColumnToken);
		
		
	}
	
	@Test
	public void testTooManyChar() { 
		
		ImportLexer lexer = new ImportLexer();			
		// Four letters are more than the column cases above, so the lexer falls back to a plain
		// name token.
		List<RulePartition> list = lexer.scan("aaaa");	
	
		Assert.assertEquals(1, list.size());	
		
		RulePartition p = list.get(0);	
		Assert.assertEquals("aaaa", p.text);	// will stay the same
		Assert.assertTrue(p.token == Tokens.NAME);	
				
	}
	

	@Test
	public void testEmpty() { 
		
		ImportLexer lexer = new ImportLexer();			
		// Empty input gives no partitions at all, not one empty partition.
		List<RulePartition> list = lexer.scan("");	
	
		Assert.assertEquals(0, list.size());
		
	}
	
	
	@Test
	public void testWithSpace() { 
		
		ImportLexer lexer = new ImportLexer();			
		// The inner space does not split this word: the whole text stays one name partition, while
		// in testComplex the spaces become separate whitespace partitions.
		List<RulePartition> list = lexer.scan("aa aa");	
	
		Assert.assertEquals(1, list.size());
		
		RulePartition p = list.get(0);	
		Assert.assertEquals("aa aa", p.text);		
		Assert.assertTrue(p.token == Tokens.NAME);	
		
	}
	
	@Test
	public void testWithNumbers() { 
		
		ImportLexer lexer = new ImportLexer();			
		// A digit inside the word also keeps it a single name partition rather than a column.
		List<RulePartition> list = lexer.scan("aa1aa");	
	
		Assert.assertEquals(1, list.size());
		
		RulePartition p = list.get(0);	
		Assert.assertEquals("aa1aa", p.text);		
		Assert.assertTrue(p.token == Tokens.NAME);	
		
	}
	
	
	
	@Test
	public void testComplex() { 
		
		ImportLexer lexer = new ImportLexer();			
		// Expected split: "F", " ", ">..", " ", "\"IA\"", which gives five partitions.
		List<RulePartition> list = lexer.scan("F >.. \"IA\"");	
	
		Assert.assertEquals(5, list.size());
		
		RulePartition p = list.get(0);		
		Assert.assertEquals("F", p.text);		
		Assert.assertTrue(p.token instanceof ColumnToken);	
		
		p = list.get(1);		
		Assert.assertEquals(" ", p.text);		
		Assert.assertTrue(p.token == Tokens.WS);	
		
		p = list.get(2);		
		Assert.assertEquals(">..", p.text);		
		Assert.assertTrue(p.token == Tokens.STARTS_WITH);	
		
		p = list.get(3);		
		Assert.assertEquals(" ", p.text);		
		Assert.assertTrue(p.token == Tokens.WS);	
		
		p = list.get(4);		
		// The quote characters stay part of the text partition's text.
		Assert.assertEquals("\"IA\"", p.text);		
		Assert.assertTrue(p.token == Tokens.TEXT);	
		
		
	}
	
	
	

}
