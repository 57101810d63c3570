/*
 * Provides a shared background thread pool. A supplier wrapped by Suppliers.memoize builds a
 * cached thread pool, and that pool gets its threads from NamedThreadFactory, so every worker is
 * named after and grouped under "BackgroundService". The factory numbers threads from a shared
 * counter and fixes each one's priority.
 */
package app.common;

import app.util.Suppliers;
import app.function.ImageSupplier;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class BackgroundExecutor
{
    /**
     * Creates threads inside one ThreadGroup named after the factory and names them "<name>-1",
     * "<name>-2" and so on. The AtomicInteger keeps the numbers distinct when threads are made
     * concurrently.
     */
    public static final class NamedThreadFactory
    implements ThreadFactory
    {
        private final ThreadGroup      group;
        private final AtomicInteger    counter = new AtomicInteger();
        
        private final int priority;
        
        public NamedThreadFactory(String name, byte ignore)
        {
            this.group = new ThreadGroup(name);
            // 5 equals Thread.NORM_PRIORITY, so every thread gets normal priority whatever the
            // creating thread's priority was.
            this.priority = 5;
        }
        
        public NamedThreadFactory(String name)
        {
            this(name, (byte)0);
        }
        
        @Override
        public final Thread newThread(Runnable r)
        {
            // incrementAndGet runs before the first use, so numbering starts at 1, as in
            // "BackgroundService-1".
            Thread thread = new Thread(group, r, group.getName() + '-' + counter.incrementAndGet());
            thread.setPriority(priority);
            
            return thread;
        }
    }



    private static final ImageSupplier<ExecutorService> executorProvider = getInstance();



    private static ImageSupplier<ExecutorService> getInstance()
    {
        return Suppliers.memoize(new ImageSupplier<ExecutorService>()
        {
            @Override
            public final ExecutorService get()
            {
                // A cached pool creates threads on demand and reuses idle ones, so the pool has no
                // fixed size.
                return Executors.newCachedThreadPool(new NamedThreadFactory("BackgroundService"));
            }
        });
    }
}
