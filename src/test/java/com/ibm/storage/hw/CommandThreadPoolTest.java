/*
 * Drives CommandThreadPool with HeldCommands, whose code-1 call blocks until released, so a test
 * can keep a worker busy and watch what happens to requests queued behind it. Requests go in
 * through issueCommand, which returns a request number, and results come back through
 * getWorkResult. resultWithin wraps that call in a ten-second preemptive timeout, so a lost result
 * fails the test instead of hanging it. Where a held command could leave a worker blocked, the
 * test calls release and then stopThreads in finally.
 */
package com.ibm.storage.hw;

import static com.ibm.storage.hw.DemoLayerFixture.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.ibm.storage.hw.results.CommandResult;
import com.ibm.storage.hw.results.HWCmdResult;

import demo.DemoMain;

import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.ThrowingSupplier;

/**
 * The command thread pool: results, a queued request handed to the worker the pool adds, and its
 * sizes from the
 * HardwareLayer bundle.
 */
class CommandThreadPoolTest
{
  /**
   * Commands the pools under test run: each returns the code it is given, and code 1 is held
   * until the test releases it (ten seconds at most).
   */
  public static class HeldCommands
  {
    /**
     * Starts true so the first code-1 call waits; release clears it for good, so a code-1 call
     * made afterwards runs straight through.
     */
    private boolean held = true;
    /**
     * Set once a code-1 call holds the monitor, so a test can poll until the worker is certainly
     * busy.
     */
    private boolean holding = false;

    /**
     * The pools find this by reflection, from the name "run" and the parameter types
     * {Integer.class}; a null argument makes code.intValue() throw, which is how the
     * failing-command test makes the command fail.
     */
    public CommandResult run(Integer code) throws InterruptedException
    {
      synchronized (this) {
        if (code.intValue() == 1) {
          holding = true;
          // wait gives up the monitor so release can enter; the 10000 ms timeout bounds the hold
          // when release never comes.
          if (held) wait(10000);
        }
      }
      // A null message key makes this a success, and the return code echoes the argument, e.g.
      // code(2) gives getReturnCode() 2, so results of different requests can be told apart.
      return new CommandResult(code.intValue(), null, null, new String[0]);
    }

    public synchronized boolean holding()
    {
      return holding;
    }

    public synchronized void release()
    {
      held = false;
      notifyAll();
    }
  }

  /**
   * A result type the pool cannot make: it has no constructor without arguments.
   */
  public static class UnmadeResult extends HWCmdResult
  {
    /**
     * The only constructor takes an argument, so the class has no constructor without arguments.
     */
    public UnmadeResult(String msgKey)
    {
      super(msgKey, new String[0]);
    }
  }

  private static Object[] code(int code)
  {
    return new Object[] { new Integer(code) };
  }

  /**
   * The supplier runs on another thread and is abandoned after 10 s; a null result passes through
   * the cast unchanged.
   */
  private static CommandResult resultWithin(final CommandThreadPool pool, final int request)
  {
    return (CommandResult) assertTimeoutPreemptively(Duration.ofSeconds(10), new ThrowingSupplier() {
      public Object get() { return pool.getWorkResult(request); }
    }, "result of request " + request);
  }

  @Test
  void aQueuedRequestRunsOnTheWorkerThePoolAddsForIt() throws Exception
  {
    final HeldCommands commands = new HeldCommands();
    // Unlike the other pools here, the third size is 2, leaving room for the worker the second
    // request needs.
    CommandThreadPool pool = new CommandThreadPool("grow", 1, 1, 2, commands, "run", CommandResult.class, new Class[] { Integer.class });
    try {
      // issued before the initial worker may exist: queued, and handed to it once it is added
      int first = pool.issueCommand(code(1));
      waitUntil("the first command runs", new DemoMain.Condition() {
        public boolean holds() { return commands.holding(); }
      });
      // queued while the first is held, and handed to the worker the pool adds for it
      int second = pool.issueCommand(code(2));
      // This result arrives while the first command is still held, so the second request ran on a
      // different worker.
      assertEquals(2, resultWithin(pool, second).getReturnCode());
      commands.release();
      assertEquals(1, resultWithin(pool, first).getReturnCode());
    } finally {
      // Releasing again is harmless once held is false, and it keeps a failed assertion from
      // leaving the worker blocked for up to 10 s.
      commands.release();
      pool.stopThreads();
    }
  }

  @Test
  void aFailingCommandGivesAnErrorResultOfTheReturnType() throws Exception
  {
    CommandThreadPool pool = new CommandThreadPool("fail", 1, 1, 1, new HeldCommands(), "run", CommandResult.class, new Class[] { Integer.class });
    assertEquals("IWNH1215E", resultWithin(pool, pool.issueCommand(new Object[] { null })).getMsgKey());
    pool.stopThreads();
    // without an error result of the return type there is no result, rather than a wait for ever
    pool = new CommandThreadPool("unmade", 1, 1, 1, new HeldCommands(), "run", UnmadeResult.class, new Class[] { Integer.class });
    // The pool cannot build an UnmadeResult, so getWorkResult returns null; the timeout checks
    // that it returns at all.
    assertNull(resultWithin(pool, pool.issueCommand(new Object[] { null })));
    pool.stopThreads();
  }

  @Test
  void stoppingThePoolEndsItsQueueListenerAndReleasesEveryCallerOfAQueuedRequest() throws Exception
  {
    CommandThreadPool idle = new CommandThreadPool("idle", 1, 1, 1, new HeldCommands(), "run", CommandResult.class, new Class[] { Integer.class });
    assertEquals(2, resultWithin(idle, idle.issueCommand(code(2))).getReturnCode());
    final Thread listener = (Thread) DemoLayerFixture.field(idle, CommandThreadPool.class, "workerRequestListener");
    // WAITING shows the listener is parked for a ready worker, so the stop must wake it rather
    // than find it already ended.
    waitUntil("the queue listener waits for a ready worker", new DemoMain.Condition() {
      public boolean holds() { return listener.getState() == Thread.State.WAITING; }
    });
    idle.stopThreads();
    listener.join(10000);
    assertFalse(listener.isAlive(), "the queue listener goes on after the stop");

    final HeldCommands commands = new HeldCommands();
    final CommandThreadPool pool = new CommandThreadPool("stop", 1, 1, 1, commands, "run", CommandResult.class, new Class[] { Integer.class });
    try {
      // Occupies the pool's only worker, so the next two requests stay queued.
      pool.issueCommand(code(1));
      waitUntil("the first command runs", new DemoMain.Condition() {
        public boolean holds() { return commands.holding(); }
      });
      final Thread[] callers = new Thread[2];
      for (int i = 0; i < callers.length; i++) {
        // Issued on the test thread so each request number is known before its caller thread
        // starts blocking in getWorkResult.
        final int request = pool.issueCommand(code(2 + i));
        callers[i] = new Thread() {
          public void run() { pool.getWorkResult(request); }
        };
        callers[i].start();
      }
      waitUntil("both callers wait for their queued requests", new DemoMain.Condition() {
        public boolean holds() { return callers[0].getState() == Thread.State.WAITING && callers[1].getState() == Thread.State.WAITING; }
      });
      // The stop comes while the worker is still held, so the callers can only end by being
      // released without a result.
      pool.stopThreads();
      for (int i = 0; i < callers.length; i++) {
        callers[i].join(10000);
        assertFalse(callers[i].isAlive(), "a caller still waits after the stop");
      }
    } finally {
      commands.release();
      pool.stopThreads();
    }
  }

  @Test
  void poolSizesComeFromTheBundleOrTheDefaultAndTheIncreaseFitsTheRange()
  {
    // 4 comes from the bundle; 99 is the default, returned for a key the bundle lacks.
    assertEquals(4, CommandThreadPoolProperties.getPropertyValue(CommandThreadPoolProperties.COMMAND_THREAD_POOL_MAX_SIZE, 99));
    assertEquals(99, CommandThreadPoolProperties.getPropertyValue(CommandThreadPoolProperties.PATH_STATE_THREAD_POOL_MAX_SIZE, 99));
    // Only the middle argument differs between the first two cases, and only the first between the
    // last two, so each pair isolates one argument's effect.
    assertEquals(16, CommandThreadPoolProperties.validateThreadPoolParameters(32, 16, 64));
    assertEquals(32, CommandThreadPoolProperties.validateThreadPoolParameters(32, 20, 64));
    assertEquals(20, CommandThreadPoolProperties.validateThreadPoolParameters(64, 20, 64));
  }
}
