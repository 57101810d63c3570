/*
 * Hands out a value only when get is called; Suppliers and the Seq fallback methods call it.
 */
package app.function;

/**
 * Supplies a value on demand.
 */
public interface ImageSupplier<T> {
	T get();
}
