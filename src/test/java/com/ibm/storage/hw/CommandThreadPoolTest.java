package com.ibm.storage.hw;

import static com.ibm.storage.hw.DemoLayerFixture.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.storage.hw.results.CommandResult;

import demo.DemoMain;

import java.util.Iterator;

import org.junit.jupiter.api.Test;

/**
 * The command thread pool: results, queueing, growth up to the max, and its sizes from the
 * HardwareLayer bundle.
 */
class CommandThreadPoolTest
{
  /**
   * Commands the pools under test run: each sleeps for the milliseconds it is given.
   */
  public static class SleepCommands
  {
    private int started = 0;

    public CommandResult sleep(Integer millis) throws InterruptedException
    {
      synchronized (this) {
        started++;
      }
      Thread.sleep(millis.intValue());
      return new CommandResult(millis.intValue(), null, null, new String[0]);
    }

    public synchronized int started()
    {
      return started;
    }
  }

  private static int liveWorkers()
  {
    int workers = 0;
    for (Iterator threads = Thread.getAllStackTraces().keySet().iterator(); threads.hasNext();) {
      if (threads.next() instanceof CommandWorkerThread) workers++;
    }
    return workers;
  }

  private static Object[] millis(int millis)
  {
    return new Object[] { new Integer(millis) };
  }

  @Test
  void aBusyPoolQueuesTheRequestGrowsUpToItsMaxAndHandsOutTheNewWorker() throws Exception
  {
    final int before = liveWorkers();
    final SleepCommands commands = new SleepCommands();
    CommandThreadPool pool = new CommandThreadPool("grow", 1, 1, 2, commands, "sleep", CommandResult.class, new Class[] { Integer.class });
    waitUntil("the initial worker is created", new DemoMain.Condition() {
      public boolean holds() { return liveWorkers() == before + 1; }
    });
    int first = pool.issueCommand(millis(500));
    int second = pool.issueCommand(millis(300));
    assertEquals(0, first);
    assertTrue(second >= 2, "queued under an identifier from the max: " + second);
    waitUntil("the pool grows to two workers", new DemoMain.Condition() {
      public boolean holds() { return liveWorkers() == before + 2; }
    });
    assertEquals(500, ((CommandResult) pool.getWorkResult(first)).getReturnCode());
    waitUntil("the queued command runs", new DemoMain.Condition() {
      public boolean holds() { return commands.started() == 2; }
    });
    int third = pool.issueCommand(millis(100));
    assertTrue(third < 2, "given a worker at once: " + third);
    int fourth = pool.issueCommand(millis(0));
    assertTrue(fourth >= 2, "queued at the max size: " + fourth);
    assertEquals(300, ((CommandResult) pool.getWorkResult(second)).getReturnCode());
    assertEquals(100, ((CommandResult) pool.getWorkResult(third)).getReturnCode());
    assertEquals(0, ((CommandResult) pool.getWorkResult(fourth)).getReturnCode());
    assertEquals(before + 2, liveWorkers());
    stop(pool, before);
  }

  @Test
  void aFailingCommandGivesAnErrorResultOfTheReturnType() throws Exception
  {
    final int before = liveWorkers();
    CommandThreadPool pool = new CommandThreadPool("fail", 1, 1, 1, new SleepCommands(), "sleep", CommandResult.class, new Class[] { Integer.class });
    waitUntil("the initial worker is created", new DemoMain.Condition() {
      public boolean holds() { return liveWorkers() == before + 1; }
    });
    assertEquals("IWNH1215E", pool.getWorkResult(pool.issueCommand(new Object[] { null })).getMsgKey());
    stop(pool, before);
  }

  private static void stop(CommandThreadPool pool, final int workersBefore) throws Exception
  {
    pool.stopThreads();
    waitUntil("the pool's workers end", new DemoMain.Condition() {
      public boolean holds() { return liveWorkers() == workersBefore; }
    });
  }

  @Test
  void poolSizesComeFromTheBundleOrTheDefaultAndTheIncreaseFitsTheRange()
  {
    assertEquals(4, CommandThreadPoolProperties.getPropertyValue(CommandThreadPoolProperties.COMMAND_THREAD_POOL_MAX_SIZE, 99));
    assertEquals(99, CommandThreadPoolProperties.getPropertyValue(CommandThreadPoolProperties.PATH_STATE_THREAD_POOL_MAX_SIZE, 99));
    assertEquals(16, CommandThreadPoolProperties.validateThreadPoolParameters(32, 16, 64));
    assertEquals(32, CommandThreadPoolProperties.validateThreadPoolParameters(32, 20, 64));
    assertEquals(20, CommandThreadPoolProperties.validateThreadPoolParameters(64, 20, 64));
  }
}
