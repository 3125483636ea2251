/*
 * Holds the property mappings that target one type, together with an optional parsed condition,
 * and keeps them in an ordered list that the insert methods position explicitly.
 */
package de.evbenia.importing.entities;

import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.parser.ParsedRule;

import java.util.ArrayList;
import java.util.List;

/**
 * A container for import mappings related to one concrete type.
 */
public class TypeMapping {

	public String tdName = "";
	public String conditionString;

	public List<PropertyMapping> mappings = new ArrayList<PropertyMapping>();

	public TypeDefinition td;

	public ParsedRule condition;

	public void addMapping(PropertyMapping mapping) {
		// Skips a mapping that is already present; PropertyMapping defines no equals, so this
		// compares identity.
		if (!this.mappings.contains(mapping)) {
			this.mappings.add(mapping);
		}
	}

	public PropertyMapping newMapping() {
		PropertyMapping mapping = new PropertyMapping();
		// A new blank mapping is placed at the front of the list.
		this.mappings.add(0, mapping);
		return mapping;
	}

	public PropertyMapping newMapping(PropertyMapping ref) {
		PropertyMapping mapping = new PropertyMapping();
		// The mapping is inserted right after ref; if ref is absent, indexOf returns -1, so it
		// lands at the front.
		mappings.add(mappings.indexOf(ref) + 1, mapping);
		return mapping;
	}

	public boolean removeMapping(PropertyMapping mapping) {
		return mappings.remove(mapping);
	}
}
