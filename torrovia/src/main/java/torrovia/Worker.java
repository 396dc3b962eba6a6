package torrovia;

import java.util.Vector;

/**
 * A general-purpose background worker thread.
 */
public class Worker extends Thread {

  /**
   * Shared queue; schedule adds under the monitor but run removes without it.
   */
  public Vector jobs = new Vector();

  public Worker() {
    super("worker thread");
  }

  public void run() {
    while (true) {

      // run jobs, if there are any waiting
      if (jobs.size() > 0) {
        Runnable job = (Runnable) jobs.remove(0);
        try {
          job.run();
        }
        catch (Throwable t) {
          MainApplet.log(t);
        }
        continue;
      }

      // nothing to do, so wait...
      synchronized (this) {
        try {
          // Interrupting the thread while it waits ends it permanently. The queue is checked again
          // under the monitor, so a job scheduled since the check above is not left waiting.
          if (jobs.size() == 0) wait();
        }
        catch (InterruptedException ex) {
          MainApplet.log("Worker thread died.");
          return;
        }
      }
    } // end loop
  }

  public synchronized void schedule(Runnable r) {
    jobs.addElement(r);
    notifyAll();
  }

}
