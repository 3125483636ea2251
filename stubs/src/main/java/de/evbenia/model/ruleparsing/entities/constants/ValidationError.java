// Stand-in for the platform's ValidationError: the errors analysis marks on rule partitions.
package de.evbenia.model.ruleparsing.entities.constants;

public enum ValidationError {

  /** A name that is neither a property of the current type nor a type. */
  NOT_VALID_ELEMENT_NAME,
  /** A partition that does not fit the grammar. */
  SYNTAX_ERROR
}
