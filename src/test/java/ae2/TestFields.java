/*
 * Reflection helpers that read private fields and record accessors. Any reflection failure becomes
 * an AssertionError, so the calling test fails with the cause attached.
 */
package ae2;

/** Reads what screens keep to themselves, for tests that check a screen's state after real input. */
public final class TestFields {
    private TestFields() {
    }

    /** A declared field of the object, or a static one when the owner is a class. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) {
        try {
            var type = owner instanceof Class<?> c ? c : owner.getClass();
            // getDeclaredField only searches the given type, so a field declared in a superclass
            // is not found and the call fails.
            var field = type.getDeclaredField(name);
            field.setAccessible(true);
            // The value is cast, unchecked, to whatever type the caller expects; a mismatch only
            // shows where the caller uses it.
            return (T) field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A component of a record, private or not. */
    public static Object accessor(Object record, String name) {
        try {
            var method = record.getClass().getDeclaredMethod(name);
            method.setAccessible(true);
            // If the accessor itself throws, invoke wraps that in an InvocationTargetException,
            // which also becomes an AssertionError.
            return method.invoke(record);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
