package lip6.bamboo;

import java.util.TimerTask;

/**
 * A timer task that expires a ping operation if
 * the ping is dropped and the other end doesnt
 * respond.
 */
class EndPing extends TimerTask {

  /** 
   * The app that originated the ping
   */
  PingManagerImpl pm;

  /**
   * Holds the manager so the timer thread can expire its outstanding ping.
   */
  EndPing(PingManagerImpl pm) {
    super();
    this.pm = pm;
  }

  /**
   * Ping timeout.
   */
  public void run() {

    // notify ping manager to expire ping
    pm.handleEndOfPing();
  }
}
