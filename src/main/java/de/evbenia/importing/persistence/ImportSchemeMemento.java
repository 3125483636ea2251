/*
 * Maps an ImportScheme to XML and back, and offers one shared instance for loading and saving.
 * init builds the node tree: an importScheme root with scalar attributes, plus repeated childRule,
 * type, column and mergeMapping children, with mapping nested inside type. Where a second name is
 * given it is the object field, so the name attribute of a type is read into tdName and checkOnly
 * into dontImport.
 */
package de.evbenia.importing.persistence;

import de.evbenia.core.xml.NodeDefinition;
import de.evbenia.core.xml.Tag;
import de.evbenia.core.xml.XMLMemento;
import de.evbenia.importing.entities.ImportScheme;

import java.io.IOException;
import java.io.Reader;

/**
 * A memento implementation to save an {@link ImportScheme} as XML
 * and to load it from a stream as well.
 */
public class ImportSchemeMemento  extends XMLMemento {

  private static ImportSchemeMemento singleton;
  
  /**
   * Creates the shared instance on the first call; the method is synchronized so concurrent first
   * callers still get one object.
   */
  public synchronized static ImportSchemeMemento getDefault() {
    if (singleton == null) singleton = new ImportSchemeMemento();
    return singleton;
  }
  
  @Override
  protected NodeDefinition init() {
  
    NodeDefinition rootNode = new NodeDefinition("importScheme", ImportScheme.class);
    rootNode.addAttribute("version");  
    rootNode.addAttribute("hierarchyColumns");
    rootNode.addAttribute("joinUnique");
    rootNode.addAttribute("reuseLineElement");
    rootNode.addAttribute("keepMissing");
    rootNode.addAttribute("colSeparator");
    
    // Each childRule element contributes its rule attribute as one string entry of cRules, in
    // document order.
    rootNode.addNode("childRule", "rule", "cRules");

    NodeDefinition typeNode = rootNode.addNode("type", "typeMappings");
    typeNode.addAttribute("name", "tdName");
    typeNode.addAttribute("condition", "conditionString");

    NodeDefinition mappingNode = typeNode.addNode("mapping", "mappings");
    mappingNode.addAttribute("id");
    mappingNode.addAttribute("column", "cRuleString");
    mappingNode.addAttribute("adaptationRule", "adaptationRuleString");
    mappingNode.addAttribute("path", "pathRule");
    mappingNode.addAttribute("format");
    mappingNode.addAttribute("checkOnly", "dontImport");
    
    NodeDefinition columnNode = rootNode.addNode("column", "specialColumns");
    columnNode.addAttribute("index");
    columnNode.addAttribute("mapping", "mappingIndex");
    
    NodeDefinition mergeNode = rootNode.addNode("mergeMapping", "mergeMappings");
    mergeNode.addAttribute("type", "pathRule");
    mergeNode.addAttribute("mappings", "mappingString");
    
    return rootNode;
  }
  
  @Override
  public synchronized ImportScheme loadAndInstantiate(Reader reader) throws IOException {
    return (ImportScheme) super.loadAndInstantiate(reader);
  }  
  
  @Override
  protected void afterLoad(Tag rootTag, Object root){}
}
