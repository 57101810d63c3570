/*
 * A shared stateless mapper to String.valueOf, so a null becomes "null".
 */
package app.lazy;

import app.function.Mapper;

final class ToStringMapper
	implements Mapper<Object, String>
{
	private static final ToStringMapper INSTANCE = new ToStringMapper();
	private ToStringMapper() {}

	@SuppressWarnings("unchecked")
	public static <T> Mapper<T, String> get() {
		// One instance serves every element type, because apply accepts any Object.
		return (Mapper<T, String>) (Mapper<?, String>) INSTANCE;
	}

	@Override
	public final String apply(final Object value) {
		return String.valueOf(value);
	}
}
