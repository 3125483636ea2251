// Stand-in for the platform's rule Analyzer: resolves the names of paths. The first name of a
// path is a property of the base type or a model type (a type segment); each further name is a
// property of the type before it. Other names get NOT_VALID_ELEMENT_NAME.
package de.evbenia.model.ruleparsing.process;

import de.evbenia.model.evaluation.entities.functions.PatternFunction;
import de.evbenia.model.evaluation.entities.operands.Comparison;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.NavigationSegment;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;

public class Analyzer {

  /**
   * Analyses an operand. from is the type the operand starts from when it follows the segment
   * previous in a path (following true); at the start of a path (previous null) the base type is
   * used and a type name is allowed.
   */
  protected static void analyzeOperation(IOperand op, ValidationContext ctx, TypeDefinition baseTd,
      TypeDefinition from, IOperand previous, boolean following) {
    if (op instanceof Comparison) {
      analyzeOperation(((Comparison) op).left, ctx, baseTd, null, null, false);
      analyzeOperation(((Comparison) op).right, ctx, baseTd, null, null, false);
    } else if (op instanceof PatternFunction) {
      for (IOperand arg : ((PatternFunction) op).operands) {
        analyzeOperation(arg, ctx, baseTd, null, null, false);
      }
    } else if (op instanceof NavigationSegment) {
      NavigationSegment segment = (NavigationSegment) op;
      TypeDefinition start = following ? from : baseTd;
      PropertyDefinition pd = start != null ? start.getProperty(segment.name) : null;
      TypeDefinition type = previous == null && ctx != null && ctx.getMetaModel() != null
          ? ctx.getMetaModel().getType(segment.name) : null;
      if (pd != null) {
        segment.baseType = start;
        segment.pd = pd;
      } else if (type != null && !type.isBaseType()) {
        segment.baseType = type;
      } else {
        segment.partition.error = ValidationError.NOT_VALID_ELEMENT_NAME;
        return;
      }
      analyzeOperation(segment.getNextSegment(), ctx, baseTd, segment.getSegmentType(), segment, true);
    }
  }
}
