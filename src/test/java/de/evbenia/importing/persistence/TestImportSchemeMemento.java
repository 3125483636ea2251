/*
 * Round-trip tests for ImportSchemeMemento built on one shared expected XML text. testLoad parses
 * that text through the shared memento and checks every scalar field and every list entry in
 * order. testSave builds the equivalent scheme by hand, marshals it and requires output identical
 * to the same text, byte for byte. Any change to attribute names, field mapping, defaults, entity
 * escaping, indentation or line endings therefore breaks one or both tests.
 */
package de.evbenia.importing.persistence;

import de.evbenia.importing.entities.ColumnMapping;
import de.evbenia.importing.entities.ImportScheme;
import de.evbenia.importing.entities.MergeMapping;
import de.evbenia.importing.entities.PropertyMapping;
import de.evbenia.importing.entities.TypeMapping;

import java.io.IOException;
import java.io.StringReader;

import org.junit.Assert;
import org.junit.Test;

public class TestImportSchemeMemento {

  /**
   * Marshalled output must use CRLF line breaks, because testSave compares whole strings including
   * the final break.
   */
  private static final String NL = "\r\n";
  
  
  /**
   * Attributes left at their defaults, such as reuseLineElement, keepMissing and colSeparator, are
   * absent, and the expected text shows the marshaller omitting them; mapping ids jump from 5 to
   * 10 on purpose.
   */
  private String expected = 
      "<?xml version=\"1.0\" encoding=\"utf-8\"?>"+NL+
      "<importScheme version=\"3\" hierarchyColumns=\"A - D\" joinUnique=\"true\">"+NL+
      "  <childRule rule=\"Installation ASM.parts\"/>"+NL+
      "  <childRule rule=\"Part.children\"/>"+NL+
      "  <type name=\"Installation ASM\" condition=\"F &gt;.. &quot;IA&quot;\">"+NL+
      "    <mapping id=\"1\" column=\"HIER\" path=\"partNo\"/>"+NL+
      "    <mapping id=\"2\" column=\"F\" path=\"name\"/>"+NL+
      "  </type>"+NL+
      "  <type name=\"Part\">"+NL+
      "    <mapping id=\"3\" column=\"HIER\" path=\"partNo\"/>"+NL+
      "    <mapping id=\"4\" column=\"pattern(G, &quot;\\&plus;SO_(.{8})&quot;, 1)\" path=\"drawing\"/>"+NL+
      "    <mapping id=\"5\" column=\"H\" path=\"material.spec\" checkOnly=\"true\"/>"+NL+
      "    <mapping id=\"10\" column=\"M\" path=\"fna.upc.code\"/>"+NL+
      "    <mapping id=\"11\" column=\"N\" path=\"fna.code\"/>"+NL+
      "    <mapping id=\"12\" column=\"&quot;fixed&quot;\" path=\"comment\"/>"+NL+
      "  </type>"+NL+
      "  <column index=\"6\" mapping=\"4\"/>"+NL+
      "  <column index=\"8\" mapping=\"12\"/>"+NL+
      "  <mergeMapping type=\"Installation ASM\" mappings=\"1\"/>"+NL+
      "  <mergeMapping type=\"FNA\" mappings=\"10, 11\"/>"+NL+
      "</importScheme>"+NL; 
  
  @Test 
  public void testLoad() throws IOException {
    // Goes through the shared instance, so this test also exercises getDefault.
    ImportScheme scheme = ImportSchemeMemento.getDefault().loadAndInstantiate(new StringReader(expected));
    
    if (scheme == null) {
      Assert.fail("MM should not be null");
      return;
    }
    Assert.assertEquals("A - D", scheme.hierarchyColumns);  
    // Absent from the XML, so the field keeps its default false.
    Assert.assertEquals(false, scheme.reuseLineElement);
    Assert.assertEquals(true, scheme.joinUnique);
    Assert.assertEquals(2, scheme.cRules.size());
    Assert.assertEquals("Installation ASM.parts", scheme.cRules.get(0));
    Assert.assertEquals("Part.children", scheme.cRules.get(1));
    
    Assert.assertEquals(2, scheme.typeMappings.size());
    TypeMapping tm = scheme.typeMappings.get(0);
    Assert.assertEquals("Installation ASM", tm.tdName);
    // The entities &gt; and &quot; in the condition attribute are decoded back to > and quotes on
    // load.
    Assert.assertEquals("F >.. \"IA\"", tm.conditionString);
    Assert.assertEquals(2, tm.mappings.size());
    PropertyMapping pm = tm.mappings.get(0);
    // ids are compared as long values, so the parsed number must equal 1L.
    Assert.assertEquals(1L, pm.id);
    Assert.assertEquals("HIER", pm.cRuleString);
    Assert.assertEquals("partNo", pm.pathRule);
    Assert.assertEquals(false, pm.dontImport);
    pm = tm.mappings.get(1);
    Assert.assertEquals(2L, pm.id);
    Assert.assertEquals("F", pm.cRuleString);
    Assert.assertEquals("name", pm.pathRule);
    Assert.assertEquals(false, pm.dontImport);
    tm = scheme.typeMappings.get(1);
    Assert.assertEquals("Part", tm.tdName);
    // Part's type element has no condition attribute, so the field stays null.
    Assert.assertEquals(null, tm.conditionString);
    Assert.assertEquals(6, tm.mappings.size());
    pm = tm.mappings.get(0);
    Assert.assertEquals(3L, pm.id);
    Assert.assertEquals("HIER", pm.cRuleString);
    Assert.assertEquals("partNo", pm.pathRule);
    Assert.assertEquals(false, pm.dontImport);
    pm = tm.mappings.get(1);
    Assert.assertEquals(4L, pm.id);
    // Entities are decoded on load, so "&plus;" comes back as '+'.
    Assert.assertEquals("pattern(G, \"\\+SO_(.{8})\", 1)", pm.cRuleString);
    Assert.assertEquals("drawing", pm.pathRule);
    Assert.assertEquals(false, pm.dontImport);
    pm = tm.mappings.get(2);
    Assert.assertEquals(5L, pm.id);
    Assert.assertEquals("H", pm.cRuleString);
    Assert.assertEquals("material.spec", pm.pathRule);
    Assert.assertEquals(true, pm.dontImport);
    pm = tm.mappings.get(3);
    Assert.assertEquals(10L, pm.id);
    Assert.assertEquals("M", pm.cRuleString);
    Assert.assertEquals("fna.upc.code", pm.pathRule);
    Assert.assertEquals(false, pm.dontImport);
    pm = tm.mappings.get(4);
    Assert.assertEquals(11L, pm.id);
    Assert.assertEquals("N", pm.cRuleString);
    Assert.assertEquals("fna.code", pm.pathRule);
    Assert.assertEquals(false, pm.dontImport);
    pm = tm.mappings.get(5);
    Assert.assertEquals(12L, pm.id);
    Assert.assertEquals("\"fixed\"", pm.cRuleString);
    Assert.assertEquals("comment", pm.pathRule);
    Assert.assertEquals(false, pm.dontImport);
    
    Assert.assertEquals(2, scheme.specialColumns.size());
    ColumnMapping cm = scheme.specialColumns.get(0);
    // Special columns refer to mapping ids 4 and 12, not list positions.
    Assert.assertEquals(6L, cm.index);
    Assert.assertEquals(4L, cm.mappingIndex);
    cm = scheme.specialColumns.get(1);
    Assert.assertEquals(8L, cm.index);
    Assert.assertEquals(12L, cm.mappingIndex);
    
    Assert.assertEquals(2, scheme.mergeMappings.size());
    MergeMapping mm = scheme.mergeMappings.get(0);
    Assert.assertEquals("Installation ASM", mm.pathRule);
    // mappingString keeps the raw attribute text; ids are not resolved on load.
    Assert.assertEquals("1", mm.mappingString);
    mm = scheme.mergeMappings.get(1);
    Assert.assertEquals("FNA", mm.pathRule);
    // The separator includes the space exactly as written in the XML.
    Assert.assertEquals("10, 11", mm.mappingString);
  }
  
  @Test
  public void testSave() {
    
    ImportScheme scheme = new ImportScheme();
    scheme.hierarchyColumns = "A - D";
    // reuseLineElement stays false, so the marshaller must leave its attribute out.
    scheme.joinUnique = true;
    // Order of insertion must match the childRule order in the expected text.
    scheme.cRules.add("Installation ASM.parts");
    scheme.cRules.add("Part.children");
    TypeMapping tm = new TypeMapping();
    tm.tdName = "Installation ASM";
    tm.conditionString = "F >.. \"IA\"";
    PropertyMapping pm1 = new PropertyMapping();
    pm1.id = 1;
    pm1.cRuleString = "HIER";
    pm1.pathRule = "partNo";
    tm.mappings.add(pm1);
    PropertyMapping pm = new PropertyMapping();
    pm.id = 2;
    pm.cRuleString = "F";
    pm.pathRule = "name";
    tm.mappings.add(pm);
    scheme.typeMappings.add(tm);
    tm = new TypeMapping();
    tm.tdName = "Part";
    pm = new PropertyMapping();
    pm.id = 3;
    pm.cRuleString = "HIER";
    pm.pathRule = "partNo";
    tm.mappings.add(pm);
    pm = new PropertyMapping();
    pm.id = 4;
    // The plus sign is expected to be written as the &plus; entity in the output.
    pm.cRuleString = "pattern(G, \"\\+SO_(.{8})\", 1)";
    pm.pathRule = "drawing";
    tm.mappings.add(pm);
    pm = new PropertyMapping();
    pm.id = 5;
    pm.cRuleString = "H";
    pm.pathRule = "material.spec";
    // The only mapping with checkOnly set; the other mappings are expected to omit the attribute.
    pm.dontImport = true;
    tm.mappings.add(pm);
    PropertyMapping pm10 = new PropertyMapping();
    pm10.id = 10;
    pm10.cRuleString = "M";
    pm10.pathRule = "fna.upc.code";
    tm.mappings.add(pm10);
    PropertyMapping pm11 = new PropertyMapping();
    pm11.id = 11;
    pm11.cRuleString = "N";
    pm11.pathRule = "fna.code";
    tm.mappings.add(pm11);
    PropertyMapping pm12 = new PropertyMapping();
    pm12.id = 12;
    pm12.cRuleString = "\"fixed\"";
    pm12.pathRule = "comment";
    tm.mappings.add(pm12);
    scheme.typeMappings.add(tm);
    
    ColumnMapping cm = new ColumnMapping();
    cm.index = 6;
    cm.mappingIndex = 4;
    scheme.specialColumns.add(cm);
    cm = new ColumnMapping();
    cm.index = 8;
    cm.mappingIndex = 12;
    scheme.specialColumns.add(cm);
    
    MergeMapping mm = new MergeMapping();
    mm.pathRule = "Installation ASM";
    // Merge mappings hold PropertyMapping objects here, while the expected text lists their ids,
    // e.g. pm10 and pm11 appear as "10, 11".
    mm.mappings.add(pm1);
    scheme.mergeMappings.add(mm);
    mm = new MergeMapping();
    mm.pathRule = "FNA";
    mm.mappings.add(pm10);
    mm.mappings.add(pm11);
    scheme.mergeMappings.add(mm);
    
    
    String output = ImportSchemeMemento.getDefault().marshal(scheme);
    // Exact comparison covers the XML declaration, attribute order and the trailing line break.
    Assert.assertEquals(expected, output);
  }
}
