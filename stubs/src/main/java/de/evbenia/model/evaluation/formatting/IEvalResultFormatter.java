// Stand-in for the platform's IEvalResultFormatter: turns elements into text and text into values.
package de.evbenia.model.evaluation.formatting;

import de.evbenia.model.elements.entities.IElement;

public interface IEvalResultFormatter {

  String format(IElement element);

  /** A value that the type's adaptValue accepts. */
  Object parse(String text);
}
