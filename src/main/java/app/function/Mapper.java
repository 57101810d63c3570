/*
 * Maps one value to another; Seq map, flatMap, groupBy and toMap take it.
 */
package app.function;

/**
 * A function from one value to another.
 */
public interface Mapper<F, T> {
	T apply(F value);
}
