// Stand-in for the platform's FilterFunction: a filter inside a path. The stand-in rule language
// has no filters, so the parser never produces one.
package de.evbenia.model.evaluation.entities.functions;

public abstract class FilterFunction extends AbstractPushThroughFunction implements IFilterFunction {
}
