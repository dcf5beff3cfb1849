package de.evlalia.ostarena;

/**
 * Supplies a value asynchronously, reporting either a value or an exception to a listener.
 */
public interface Operand {
    public void getValue(ValueListener listener);

    public interface ValueListener{
        public void onValue(Object value);
        public void onException(Exception e);
    }
}
