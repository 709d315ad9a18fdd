package lip6.bamboo;

import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.TreeSet;

import org.apache.log4j.Logger;

import rice.pastry.Id;
import rice.pastry.NodeId;
import rice.pastry.leafset.LeafSet;

/**
 * Keeps track of the nodes in the supernode.
 */
public class NodeStore {

  /**
   * The maps are keyed by node ID. A node sits in joiningNodes from registerNodeStart until
   * registerNodeReady, then in activeNodes.
   */
  Map<Id, NodeRecord> activeNodes;
  Map<Id, NodeRecord> joiningNodes;
  static Logger log = Logger.getLogger(NodeStore.class);
  Random random;

  public NodeStore() {
    activeNodes = new HashMap<Id, NodeRecord>();
    joiningNodes = new HashMap<Id, NodeRecord>();
    random = new Random();
  }

  /**
   * Registers that a node identified by the given ID and associated
   * with the supplied host has been added.
   *
   * @param  instanceId  the ID associated with the node
   * @param  host  the host the node is running on
   * @param  joinBegun  the time the node began joining
   * @throws Exception  in the event the supplied ID is already registered
   */
  public void registerNodeStart(Id instanceId, SimulationHost host, Date joinBegun)
  throws Exception {
    // The record is built outside the lock. Only the duplicate check and the insert need the map's
    // monitor.
    NodeRecord r = new NodeRecord(instanceId, host);
    r.setJoinBegun(joinBegun);

    synchronized(joiningNodes) {
      // A duplicate joining ID throws and keeps the earlier record. Whether the ID is already
      // active is not checked here.
      if (joiningNodes.get(instanceId) != null) {
        log.error("Tried to overwrite existing joining record for ID " +
          instanceId);
        throw new Exception ("attempt to overwrite existing record");
      }
      joiningNodes.put(instanceId, r);
    }
  }

  /**
   * Registers that a node identified by the given ID has finished
   * joining and is ready to go.
   *
   * @param  id  the ID associated with the node
   * @param  joinFinished  the time the node finished joining
   * @throws Exception  if the ID is not joining or is already active
   */
  public void registerNodeReady (Id id, Date joinFinished)
  throws Exception {

    long joinTime;

    // N.B., must hold both joiningNodes and activeNodes locks at the same time
    synchronized (joiningNodes) {
      NodeRecord record = joiningNodes.get(id);
      if (record == null) {
        log.error("Tried to set ID " + id + " ready but not in joining nodes list");
        throw new Exception("node not found in joining nodes list");
      }

      // The record is added to activeNodes before it leaves joiningNodes, with both monitors held.
      // Any thread taking both monitors never sees the node in neither map.
      synchronized (activeNodes) {
        if (activeNodes.get(id) != null) {
          log.error("Tried to overwrite existing active record for ID " + id);
          throw new Exception ("Attempt to overwrite entry in active nodes list");
        }
  
        record.setJoinFinished(joinFinished);
        activeNodes.put(id, record);
        // Join time in ms, e.g. begun at 1000 and finished at 4500 gives 3500. Throws
        // NullPointerException if registerNodeStart was given a null start time.
        joinTime = record.getJoinFinished().getTime() - record.getJoinBegun().getTime();
      }

      // The removal happens only after the active insert succeeds, so a throw above leaves the
      // node still joining.
      joiningNodes.remove(id);
    }

    log.info("node " + id + " finished joining; took " + joinTime + " ms.");
  }

  /**
   * Unregisters an ID. This method must not be called while holding
   * activeNodes or joiningNodes.
   *
   * @param  id  the ID of the node to remove
   * @throws Exception  if no node with this ID is registered
   */
  public void unregisterNode(Id id)
  throws Exception {
    synchronized(joiningNodes) {
      synchronized(activeNodes) {
        NodeRecord active = activeNodes.get(id);
        NodeRecord joining = joiningNodes.get(id);

        // An ID found in both maps is refused, and neither map is changed.
        if (active != null && joining != null) {
          log.error("Node ID " + id + " exists in both active and " +
            " joining lists: cannot remove.");
          throw new Exception("node in both active and joining lists");
        } else {
          Map<Id, NodeRecord> nodes;
          NodeRecord record;
          if (active != null) {
            nodes = activeNodes;
            record = active;
          } else if (joining != null) {
            nodes = joiningNodes;
            record = joining;
          } else {
            log.error("Node " + id + " not found in any lists: cannot remove");
            throw new Exception("Node not found in active or joining lists");
          }

          // Blocks until no other thread holds the node's lock, then removes the record while
          // holding it.
          record.lock();
          nodes.remove(id);
          record.unlock();
        }
      }
    }
  }

  /**
   * Returns the host on which the node with the supplied ID is running
   * on.
   *
   * @param  id  the ID of the node whose location is desired
   * @return  the host on which the identified node is running
   * @throws  Exception  if no node with this ID is registered
   */
  public SimulationHost getHostForNodeId(Id id)
  throws Exception {

    NodeRecord record;
    SimulationHost host;

    synchronized(joiningNodes) {
      synchronized(activeNodes) {
        // Active records are checked first. A node that is still joining also yields its host.
        record = activeNodes.get(id);
        if (record == null) {
          record = joiningNodes.get(id);
          if (record == null) {
            log.error("Cannot find host for ID " + id);
            throw new Exception("no host found for ID");
          }
        }
        host = record.getHost();
      }
    }
    return host;
  }

  /**
   * Returns a node ID randomly chosen from the list of registered nodes.
   * @return  a node ID randomly chosen from the list of registered nodes.
   * @throws Exception  if no nodes are registered.
   */
  public Id pickRandomNodeId()
  throws Exception {

    Id id;
    NodeRecord r;
    synchronized (activeNodes) {
      int idx;

      if (activeNodes.size() < 1) {
        log.error("Cannot pick random node ID: no nodes registered");
        throw new Exception("no nodes registered");
      }

      // keep looping until we can lock the chosen node
      while (true) {
        Object [] ids = activeNodes.keySet().toArray();
        // The bound is the number of active IDs, which the check above keeps at least 1.
        idx = random.nextInt(ids.length);
        Id id1 = (Id)ids[idx];
        r = activeNodes.get(id1);
        if (r == null) {
          log.error("Got null record for " + id1 +
            " while picking random node");
          throw new Exception("Got null record while picking random node");
        } else if (r.tryLock()) {
          break;
        }
        // the monitor is let go while waiting, so a holder can release its node
        activeNodes.wait(10);
      }
      id = r.getId();
    }
    return id;
  }

  /**
   * Returns the ID of the node numerically closest to the given ID.
   *
   * @param  targetId  the ID for which the closest node is desired
   * @return  the node ID of the node closest to targetId
   * @throws Exception  if no active nodes are registered
   */
  public Id getClosestNode(Id targetId)
  throws Exception {

    Id id;
    synchronized(activeNodes) {
      Id.Distance minDist = null;
      Id closestId = null;

      Iterator<Id> keys = activeNodes.keySet().iterator();
      // getNumActiveNodes re-enters the activeNodes monitor, which Java allows for the thread
      // already holding it.
      if (getNumActiveNodes() < 1) {
        log.error("Cannot get closest node: no active nodes registered");
        throw new Exception("no active nodes registered");
      }
      while (keys.hasNext()) {
        Id id1 = keys.next();
        // Only a strictly smaller distance replaces the current best, so on a tie the first ID in
        // HashMap iteration order wins.
        if (minDist == null || id1.distanceFromId(targetId).compareTo(minDist) < 0) {
          minDist = id1.distance(targetId);
          closestId = id1;
        }
      }
      id = closestId;
    }
    return id;
  }

  /**
   * Returns the number of nodes between the root and actual keys.
   *
   * @param  root  the Id of the root node
   * @param  actual  the Id of the actual node
   * @return  the number of nodes between these two nodes NOT inclusive
   * @throws Exception  if no active nodes are registered
   */
  public int getNodesBetween(Id root, Id actual)
  throws Exception {

    synchronized(activeNodes) {
      Iterator<Id> keys = activeNodes.keySet().iterator();
      if (getNumActiveNodes() < 1) {
        log.error("Cannot get root-key distance: no active nodes registered");
        throw new Exception("no active nodes registered");
      }
      
      // determine relative values of actual and root
      boolean actualIsCwRoot = root.clockwise(actual);

      // enter loop
      int nbetween = 0;
      // Counts the IDs that isBetween places on the arc from root to actual, taken in the
      // direction clockwise() chose. The root itself is never counted.
      while (keys.hasNext()) {
        Id id = keys.next();

        // skip root node
        if (id.compareTo(root) == 0) {
        } else if (actualIsCwRoot) {
          if (id.isBetween(root, actual)) nbetween++;
        } else {
          if (id.isBetween(actual, root)) nbetween++;
        }
      }
      return nbetween;
    }
  }

  /**
   * Computes the percentage of leaf set members with correct
   * entries. Assumes that set is filled with maximum number
   * of leaves.
   *
   * @param  owner  the ID of the node which owns the set being examined
   * @param  realSet  the set under evaluation
   * @return  the percentage of accurate entries in this leaf set
   */
  double computeLeafSetAccuracy (NodeId owner, LeafSet realSet) {
    // The maximum size is split evenly between the clockwise and counterclockwise sides, so it
    // must be even; e.g. 16 gives 8 per side.
    int setSize = realSet.maxSize();
    log.debug("computing LSA using set size of " + setSize);
    if (setSize % 2 != 0) {
      log.error("Max set size not even: " + setSize);
      return -1.0;
    }

    // both sides are ordered by distance from the owner, nearest first, across the zero point too
    Comparator<NodeId> byDistance = (a, b) -> owner.distance(a).compareTo(owner.distance(b));
    TreeSet<NodeId> ccwLeafSet = new TreeSet<NodeId>(byDistance);
    TreeSet<NodeId> cwLeafSet = new TreeSet<NodeId>(byDistance);
    synchronized(activeNodes) {

      Iterator<Id> keys = activeNodes.keySet().iterator();
      int nOwnerMatches = 0;
      while (keys.hasNext()) {
        // The cast assumes every key in activeNodes is a NodeId.
        NodeId id = (NodeId) keys.next();
  
        // skip current owner
        if (id.compareTo(owner) == 0) {
          nOwnerMatches++;
          if (nOwnerMatches > 1) {
            log.error("Multiple matches between an ID and key owner " +
              "and LSA accuracy");
          }
          continue;
        }
  
        // sort node ID into counterclockwise or clockwise leaf set
        TreeSet<NodeId> side = owner.clockwise(id) ? cwLeafSet : ccwLeafSet;
        if (side.size() < setSize / 2) {
          side.add(id);
        } else {
  
          // compare with last occupant
          if (byDistance.compare(id, side.last()) < 0) {
            side.remove(side.last());
            side.add(id);
          }
        }
      }
    }

    // bomb if we didn't fill up the sets
    if (cwLeafSet.size() != setSize/2 ||
      ccwLeafSet.size() != setSize/2) {
      log.error("Leafsets did not get fully filled");
      return -1.0;
    }

    // compare sorted sets
    double pctAccuracy = 0.0;
    Iterator<NodeId> cwIter = cwLeafSet.iterator();
    Iterator<NodeId> ccwIter = ccwLeafSet.iterator();
    while (cwIter.hasNext()) {
      NodeId id = cwIter.next();
      if (realSet.member(id)) pctAccuracy += 1.0;
    }
    while (ccwIter.hasNext()) {
      NodeId id = ccwIter.next();
      if (realSet.member(id)) pctAccuracy += 1.0;
    }
    // The result is a fraction from 0.0 to 1.0, not a percentage: e.g. 6 of 8 computed leaves
    // present in realSet gives 0.75.
    return pctAccuracy / (cwLeafSet.size() + ccwLeafSet.size());
  }

  /**
   * Releases a node ID. Gives other threads the opportunity to send
   * messages through the node.
   *
   * @param  id  the ID of the node to unlock
   */
  public void releaseNodeId(Id id) {
    NodeRecord r;

    // A null ID is ignored without logging.
    if (id == null) return;

    synchronized (activeNodes) {
      if (activeNodes.size() < 1) {
        log.error("Cannot unlock node ID: no nodes registered");
        return;
      }
      r = activeNodes.get(id);
      if (r == null) {
        log.error("Got null record while unlocking node " + id);
        return;
      }
      // unlock throws IllegalMonitorStateException unless the calling thread holds this node's
      // lock, so the node must be released by the thread that picked it.
      r.unlock();
    }
  }

  /**
   * Returns the number of active nodes.
   */
  public int getNumActiveNodes() {
    synchronized(activeNodes) {
      return activeNodes.size();
    }
  }

  /**
   * Returns the number of joining nodes, i.e., those which have not
   * finished joining the overlay.
   */
  public int getNumJoiningNodes() {
    synchronized(joiningNodes) {
      return joiningNodes.size();
    }
  }
}
