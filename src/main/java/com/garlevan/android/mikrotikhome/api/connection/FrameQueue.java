/*
 * Bounded queue of byte frames wrapped in containers that age out. addB runs the optional
 * OnDataAdded.preProcess, then addRaw queues the frame, lets processSingle drop it and
 * processMulti inspect the whole queue, then ages every entry. takeB blocks for a frame and
 * returns it through postProcess. close makes every read return null; accept(false) makes adds
 * report success while dropping frames.
 */
package com.garlevan.android.mikrotikhome.api.connection;

import android.util.Log;

import com.garlevan.android.mikrotikhome.JNILib;

import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class FrameQueue extends LinkedBlockingQueue<FrameQueue.QueueContainer> {

  private boolean closed = false;

  public OnDataAdded onDataAdded = null;

  private boolean accept = true;

  public FrameQueue(int size) {
    super(size);
  }

  public boolean addB(byte[] p) {
    // While closed or not accepting, the frame is dropped but the add still reports true.
    if (closed || !accept)
      return true;

    // running filter
    if (onDataAdded != null) {
      // Callers take turns on JNILib's lock. Polls every 10 ms while another caller holds the
      // shared flag, then holds the flag itself for the preProcess call, even if that throws.
      synchronized (JNILib.class) {
        while (JNILib.processing) {
          Log.e("jnilib", "Avoid too fast proc.");
          try {
            Thread.sleep(10);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
        JNILib.processing = true;
        try {
          p = onDataAdded.preProcess(p);
        } finally {
          JNILib.processing = false;
        }
      }
    }

    return addRaw(p);
  }

  public boolean addRaw(byte[] p) {
    if (closed || !accept)
      return true;

    boolean out = false;

    // Null or empty frames are not queued and give false, though aging below still runs.
    if ((p != null) && (p.length > 0)) {

      QueueContainer container = new QueueContainer(p);

      out = super.add(container);

      if (onDataAdded != null) {
        // The frame is queued first and removed again when processSingle returns true;
        // processMulti runs either way.
        if (onDataAdded.processSingle(p)) {
          // break
          container.ttl = 0;
          remove(container);
        }
        onDataAdded.processMulti(this);
      }
    }

    // Aging runs once per addRaw call, not by time.
    checkTTL();

    return out;
  }

  public void setOnDataAdded(OnDataAdded onDataAdded) {
    this.onDataAdded = onDataAdded;
  }

  public QueueContainer peekContainer() {
    return closed ? null : super.peek();
  }


  public byte[] peekB() {
    if (closed) return null;
    QueueContainer p = super.peek();
    return p == null ? null : p.obj;
  }

  public byte[] pollB() {
    if (closed) return null;
    QueueContainer p = super.poll();
    return p != null ? p.obj : null;
  }

  public byte[] pollB(long timeout, TimeUnit unit) throws InterruptedException {
    if (closed) return null;
    QueueContainer p = super.poll(timeout, unit);
    return p != null ? p.obj : null;
  }

  public byte[] takeB() throws InterruptedException {
    if (closed) return null;

    QueueContainer p = super.take();
    // Needs onDataAdded set, otherwise this throws NullPointerException; only takeB applies
    // postProcess.
    return onDataAdded.postProcess(p.obj);
  }

  /**
   * Each pass lowers every entry's ttl by one and drops it at zero. Starting from 16, a frame is
   * decremented once in its own addRaw and removed during the 16th addRaw counting that one.
   * LinkedBlockingQueue iterators are weakly consistent, so removing during the loop does not
   * throw.
   */
  private void checkTTL() {
    Iterator<QueueContainer> i = super.iterator();
    QueueContainer container;
    int ttlMin = 64;
    while (i.hasNext()) {
      container = i.next();
      if (ttlMin > container.ttl) {
        ttlMin = container.ttl;
      }
      container.ttl--;
      if (container.ttl == 0) {
        super.remove(container);
      }
    }
  }

  public void close() {
    closed = true;
  }

  public void accept(boolean v) {
    accept = v;
  }

  public interface OnDataAdded {
    boolean processSingle(byte[] q);

    void processMulti(FrameQueue queue);

    byte[] preProcess(byte[] q);

    byte[] postProcess(byte[] q);
  }

  public class QueueContainer {
    byte[] obj;
    int ttl = 16;

    public QueueContainer(byte[] p) {
      obj = p;
    }
  }
}
