/*
 * Singleton supplier whose get() always returns null. Every call to of() returns the same
 * instance.
 */
package app.lazy;

import app.function.ImageSupplier;

final class ObjectSupplier
	implements ImageSupplier
{
	private static final ObjectSupplier INSTANCE = new ObjectSupplier();
	private ObjectSupplier() {}
	
	public static ImageSupplier of() {
		return INSTANCE;
	}
	
	@Override
	public final Object get() {
		return null;
	}
}
