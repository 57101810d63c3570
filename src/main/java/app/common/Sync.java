/*
 * Holds a volatile flag that one thread sets and another clears.
 */
package app.common;

public final class Sync
{
    /**
     * A flag set by one thread and reset by another.
     */
    public static final class Latch
    {
        /**
         * volatile makes a write from one thread visible to the next read in any other thread.
         */
        private volatile boolean signalled;
        
        public void reset()
        {
            signalled = false;
        }
        
        public void signal(boolean value)
        {
            signalled = value;
        }
    }
}
