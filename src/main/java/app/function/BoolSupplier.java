/*
 * A boolean check that takes no input, for conditions evaluated on demand.
 */
package app.function;

/**
 * A test without an argument.
 */
public interface BoolSupplier {
	boolean test();
}
