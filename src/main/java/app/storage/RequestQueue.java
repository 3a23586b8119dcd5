/*
 * Tracks in-flight requests in two FIFO lists, active and waiting, plus id indexes used to reject
 * duplicates. One process-wide instance is created lazily and, on first access, restores the
 * waiting list from PrefStore; each waiting-list addition, every successful removal and
 * clearWaiting write the waiting list back. add, remove, poll, size and clearWaiting lock on the
 * instance, so lists and indexes change together.
 */
package app.storage;

import app.support.CapLogger;
import cap.client.PrefStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RequestQueue {

  private static RequestQueue instance = null;

  /**
   * Synchronized so two first callers cannot both build and load an instance.
   */
  public static synchronized RequestQueue getInstance() {
    if (instance == null) {
      instance = new RequestQueue();
      instance.loadWaitingQueue();
    }
    return instance;
  }

  private void loadWaitingQueue() {
    waitingList.clear();
    waitingList.addAll(PrefStore.loadWaitingRequests());
    CapLogger.logDebug("CapRequestQueue.loadQueuesToUserDataStore called " + waitingList.size() + " items loaded.");
  }

  private List<CapRequest> activeList = new ArrayList<CapRequest>();

  private List<CapRequest> waitingList = new ArrayList<CapRequest>();
  /**
   * Keyed by requestId; an id present here blocks a second add with the same id until that request
   * is removed.
   */
  private Map<Long, CapRequest> requestsById = new HashMap<Long, CapRequest>();
  /**
   * Holds only requests whose transactionId is 0 or more, so the default -1 is never indexed.
   */
  private Map<Long, CapRequest> requestsByTransactionId = new HashMap<Long, CapRequest>();

  public int size() {
    int size = 0;
    synchronized (this) {
      try {
        size = activeList.size();
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    return size;
  }

  public boolean hasActive() {
    return size() > 0;
  }

  public enum QueueType {
    ActiveType,
    WaitingType;
  }

  /**
   * Takes from the head, so requests come out in insertion order; returns null when the chosen
   * list is empty or the type is null.
   */
  public CapRequest poll(QueueType qType) {
    synchronized(this) {
      if (qType == QueueType.ActiveType) {
        if (activeList.size() == 0) {
          return null;
        }
        CapRequest request = activeList.get(0);
        activeList.remove(0);
        return request;
      }
      if (qType == QueueType.WaitingType) {
        if (waitingList.size() == 0) {
          return null;
        }
        CapRequest request = waitingList.get(0);
        waitingList.remove(0);
        return request;
      }
    } //endof synchronized
    return null;
  }

  /**
   * Returns false without queuing when the requestId is already known or an exception occurs; a
   * waiting-type add also persists the waiting list immediately.
   */
  public boolean add(CapRequest request, QueueType qType) {
    synchronized (this) {
      try {
        if (!requestsById.containsKey(request.getRequestId())) {
          requestsById.put(request.getRequestId(), request);
          if (request.getTransactionId() >= 0) {
            requestsByTransactionId.put(request.getTransactionId(), request);
          }
          if (qType == QueueType.ActiveType) {
            activeList.add(request);
          } else if (qType == QueueType.WaitingType) {
            waitingList.add(request);
            storeWaitingQueue();
          }
          return true;
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    return false;
  }

  /**
   * Returns false when the requestId is not indexed; otherwise drops it from the indexes and the
   * named list, then persists the waiting list whichever list was touched.
   */
  public boolean remove(CapRequest request, QueueType qType) {
    synchronized (this) {
      try {
        if (requestsById.containsKey(request.getRequestId())) {
          requestsById.remove(request.getRequestId());
          if (request.getTransactionId() >= 0) {
            requestsByTransactionId.remove(request.getTransactionId());
          }
          if (qType == QueueType.WaitingType) {
            waitingList.remove(request);
          } else if (qType == QueueType.ActiveType) {
            activeList.remove(request);
          }
          //Save waiting into persistent store
          storeWaitingQueue();
          return true;
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    return false;
  }

  public void clearWaiting() {
    synchronized (this) {
      try {
        // The cleared requests leave the indexes and the store too, so they can be added again
        // and do not come back on the next load.
        requestsById.values().removeAll(waitingList);
        requestsByTransactionId.values().removeAll(waitingList);
        waitingList.clear();
        storeWaitingQueue();
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  public void storeWaitingQueue() {
    PrefStore.saveWaitingRequests(waitingList);
    CapLogger.logDebug("CapRequestQueue.storeRequestWaitingQueues called " + waitingList.size() + " items saved.");
  }
}
