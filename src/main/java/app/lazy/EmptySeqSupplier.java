/*
 * Singleton supplier whose get() builds a new empty ListSeq over a fresh ArrayList on every call,
 * so callers never receive the same instance twice.
 */
package app.lazy;

import app.function.ImageSupplier;

import java.util.ArrayList;

final class EmptySeqSupplier 
	implements ImageSupplier
{
	private static final EmptySeqSupplier INSTANCE = new EmptySeqSupplier();
	
	private EmptySeqSupplier() {}
	
	public static ImageSupplier of() {
		return INSTANCE;
	}
	
	@Override
	public final Object get() {
		return (Seq<?>) new ListSeq(new ArrayList<Object>());
	}
}
