package io.github.jallatec.memento.grouping;

/**
 * Names an operation when it closes.
 *
 * <p>The grouping rules decide what changes belong together and which coarse class
 * of operation they are; turning that into a readable label is left to an
 * implementation of this interface. It is invoked inside
 * {@link OperationGrouper#close}, and the label is passed on to the history.
 */
@FunctionalInterface
public interface OperationLabeler {

	/**
	 * The default label: names the operation only by its coarse
	 * {@linkplain io.github.jallatec.memento.history.OperationType type}.
	 */
	OperationLabeler BASIC = context -> switch (context.type()) {
		// The switch has no default, so a new OperationType constant will not compile until it
		// gets a label here.
		case BUILD -> "Built structure";
		case DEMOLISH -> "Demolished structure";
		case MODIFY -> "Modified blocks";
	};

	/** Chooses a label for an operation that has just closed. */
	String label(LabelContext context);
}
