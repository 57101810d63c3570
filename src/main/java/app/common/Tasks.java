/*
 * Base for tasks that can be cancelled. The progress hooks do nothing until overridden, and cancel
 * only sets a flag that the task itself must check.
 */
package app.common;

public final class Tasks
{
    /**
     * A task that reports its progress and can be cancelled.
     */
    public abstract static class Base
    {
        /**
         * volatile so that a cancel from one thread is seen by isCancelled in the thread running
         * the task.
         */
        protected volatile boolean cancelled;
        
        public void setTotal(long total)
        {
        }
        
        public void setProgress(long progress)
        {
        }
        
        public void finish()
        {
        }
        
        public void succeed()
        {
        }
        
        public boolean isCancelled()
        {
            return cancelled;
        }
        
        public void cancel()
        {
            cancelled = true;
        }
    }
}
