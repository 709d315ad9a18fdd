package lip6.bamboo;

import java.util.Date;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import rice.pastry.Id;

/**
 * Wrapper class that associates a node ID with the host it is running
 * on, together with its join times and a lock.
 */
class NodeRecord {
  Id id;
  SimulationHost host;
  /**
   * Both dates stay null until set. NodeStore sets joinBegun at registration and joinFinished when
   * the node becomes ready.
   */
  Date joinBegun, joinFinished;
  Lock lock;

  NodeRecord(Id id, SimulationHost host) {
    super();
    this.id = id;
    this.host = host;
    // The lock is reentrant, so the holding thread may lock again but must unlock as many times.
    // unlock from a thread that does not hold it throws IllegalMonitorStateException.
    lock = new ReentrantLock();
  }
  
  public Id getId() { return id; }
  public SimulationHost getHost() { return host; }
  public Date getJoinBegun() { return joinBegun; }
  public void setJoinBegun(Date d) { joinBegun = d; }
  public Date getJoinFinished() { return joinFinished; }
  public void setJoinFinished(Date d) { joinFinished = d; }

  /**
   * Locks the node from use. The current thread blocks until the
   * lock can be acquired.
   */
  public void lock() { lock.lock(); }

  /**
   * Tries to lock the node. If the node isn't already locked, locks
   * the node and immediately returns. If the node is already locked,
   * returns immediately.
   *
   * @return  true if the lock was acquired; false otherwise
   * @see  Lock
   */
  public boolean tryLock() {
    return lock.tryLock();
  }

  /**
   * Unlocks the node.
   */
  public void unlock() { lock.unlock(); }
}
