package wfr.util;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Implements a semaphore for string objects.
 * The semaphore are indexed by the string value.
 *
 */
public class StringSemaphore {
  
  private static Logger logger = Logger.getLogger(StringSemaphore.class);
  private static ConcurrentHashMap<String, Semaphore> semaphores = new ConcurrentHashMap<String, Semaphore>();
  
  /**
   * Acquire a 'semaphore' for a string value.
   * If the semaphore is not locked, will be immediately granted. If locked will wait up to
   * wait_miliseconds for the other thread to unlock the 'semaphore'.
   * @param key
   * @param wait_miliseconds
   * @return true if acquire a semaphore for the string value.
   */
  public final static boolean acquire(String key, long wait_miliseconds) {

    try {
      Semaphore semaphore = getSemaphore(key);
      return semaphore.tryAcquire(wait_miliseconds, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      logger.error(e);
    }
    return false;
  }
  

  private final static Semaphore getSemaphore(String key) {
    
    Semaphore semaphore = semaphores.get(key);
    if (semaphore == null) {
      synchronized (semaphores) {
        semaphore = semaphores.get(key);
        if (semaphore == null) {
          // create a fair semaphore, allowing access to threads by
          // request arrival order
          semaphore = new Semaphore(1, true);
          semaphores.put(key, semaphore);
        }
      }
    }
    return semaphore;
  }
  
  public final static void release(String key) {

    Semaphore sem = getSemaphore(key);
    if (sem.availablePermits() == 0) {
      if (!sem.hasQueuedThreads())
        semaphores.remove(key);
      sem.release(1);
    }
  }
}
