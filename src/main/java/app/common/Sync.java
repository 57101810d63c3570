package app.common;

public final class Sync
{
    /**
     * A flag set by one thread and reset by another, which may wait for it.
     */
    public static final class Latch
    {
        private boolean signalled;
        
        public synchronized void reset()
        {
            signalled = false;
        }
        
        public synchronized void signal(boolean value)
        {
            signalled = value;
            notifyAll();
        }
        
        /**
         * Waits until the flag is set or the time has passed; an interrupt ends the wait.
         */
        public synchronized void await(long millis)
        {
            final long end = System.currentTimeMillis() + millis;
            long left;
            try
            {
                while (!signalled && (left = end - System.currentTimeMillis()) > 0)
                {
                    wait(left);
                }
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
    }
}
