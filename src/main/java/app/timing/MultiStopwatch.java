package app.timing;

/**
 * The MultiStopwatch class is a simple timer class. It holds a fixed set of 18
 * independent stopwatches numbered from 0 to 17.<BR>
 * <BR>
 * To begin using the stopwatch you must call init() to initialize a new set.
 * This discards any existing stopwatches. Then you can start/stop/restart or
 * query the elapsed time for any stopwatches.
 * 
 */

public final class MultiStopwatch {
  private static long startTimes[], stopTimes[];

  // Always allocates 18 stopwatches; the argument is not used.
  public static void init(int NumStopwatches) {
    startTimes = new long[18];
    stopTimes = new long[18];
    for (int i = 0; i < 18; i++) {
      restart(i);
    }
  }

  public final static long getElapsed(int id) {
    // A zero stop time means the stopwatch is running; init() must have been called first.
    if (stopTimes[id] != 0) {
      return stopTimes[id] - startTimes[id];
    } else {
      return System.currentTimeMillis() - startTimes[id];
    }
  }

  public final static void stop(int id) {
    if (stopTimes == null) {
      return;
    }

    // Repeated stops keep the first stop time.
    if (stopTimes[id] == 0) {
      stopTimes[id] = System.currentTimeMillis();
    }
  }

  public final static void start(int id) {
    if (stopTimes == null) {
      return;
    }
    if (stopTimes[id] == 0) {
      return;
    }
    long time = System.currentTimeMillis();
    long elapsed = time - stopTimes[id];
    // Moves the start forward by the paused span so elapsed time excludes it: started 1000,
    // stopped 5000, resumed 7000 gives start 3000, still 4000 elapsed.
    startTimes[id] += elapsed;
    stopTimes[id] = 0;
  }

  public final static void restart(int id) {
    startTimes[id] = System.currentTimeMillis();
    stopTimes[id] = 0;
  }
}
