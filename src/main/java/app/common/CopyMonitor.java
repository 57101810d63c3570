/*
 * Callbacks that a copy loop reports to: advance once per block, finish at the end, and
 * isCancelled polled to stop early.
 */
package app.common;

/**
 * Follows a copy: told of each block and of the end, and asked whether to stop.
 */
public interface CopyMonitor
{
    /** never cancels and ignores progress */
    CopyMonitor NONE = new CopyMonitor()
    {
        @Override
        public boolean isCancelled()
        {
            // NONE never stops a copy, so callers can pass it instead of null.
            return false;
        }
        
        @Override
        public void advance()
        {
        }
        
        @Override
        public void finish()
        {
        }
    };
    
    boolean isCancelled();
    
    void advance();
    
    void finish();
}
