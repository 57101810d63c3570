/*
 * Redeclaring accept leaves a single abstract method, so one lambda of one argument implements it.
 */
package app.function;

import java.util.function.Consumer;

/**
 * Takes one value. A Consumer too, so Seq.forEach with a lambda picks this overload.
 */
public interface ImageLoadCallback<T> extends Consumer<T> {
	@Override
	void accept(T value);
}
