/*
 * Tracks window-layout listeners per Activity and keeps a shared WindowComponent registered only
 * for activities that still have at least one listener. addLayoutListener and removeLayoutListener
 * both hold one static ReentrantLock shared by every instance. The listener list is a
 * CopyOnWriteArrayList, so each iteration works on a snapshot. A non-Activity context, or a
 * backend without a component, gets an empty layout at once. The first listener for an activity
 * registers that activity with the component; later listeners get the layout already stored for
 * it.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.IBinder;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

public final class WindowBackend implements WindowLayoutSource {
  public static volatile WindowBackend instance;
  /**
   * Holds ListenerInfo entries, each pairing an activity, a config and a consumer with the layout
   * last stored for that entry.
   */
  public final CopyOnWriteArrayList callbacks;
  public final WindowComponentRef tracker;
  public static final ReentrantLock LOCK = new ReentrantLock();

  public WindowBackend(WindowComponent windowComponent) {
    this.tracker = windowComponent;
    this.callbacks = new CopyOnWriteArrayList();
    // Without a component no callback is installed, and both listener methods then take their
    // no-tracker paths.
    if (windowComponent != null) {
      windowComponent.setCallback(
          new SemanticsHolder(
              29,
              this));
    }
  }

  @Override
  public final void removeLayoutListener(ListenerCallback consumer) {
    LOCK.lock();
    try {
      // Nothing can be removed without a component, because addLayoutListener stores no listener
      // in that case.
      if (this.tracker == null) {
        return;
      }
      // Matches are found by consumer identity, collected first and then removed in one removeAll.
      // A consumer that was added for several activities loses every entry.
      ArrayList removed = new ArrayList();
      Iterator iterator = this.callbacks.iterator();
      while (iterator.hasNext()) {
        ListenerInfo listenerInfo = (ListenerInfo) iterator.next();
        if (listenerInfo.consumer == consumer) {
          removed.add(listenerInfo);
        }
      }
      this.callbacks.removeAll(removed);
      Iterator removedIterator = removed.iterator();
      while (removedIterator.hasNext()) {
        ListenerInfo removedInfo = (ListenerInfo) removedIterator.next();
        Activity activity = removedInfo.reference;
        CopyOnWriteArrayList remaining = this.callbacks;
        boolean stillTracked = false;
        // Looks among the remaining entries for one whose activity equals the removed entry's
        // activity.
        if (remaining == null || !remaining.isEmpty()) {
          Iterator remainingIterator = remaining.iterator();
          while (remainingIterator.hasNext()) {
            if (((ListenerInfo) remainingIterator.next()).reference.equals(activity)) {
              stillTracked = true;
              break;
            }
          }
        }
        // stop tracking the activity once no listener refers to it any more
        WindowComponentRef tracker;
        if (!stillTracked && (tracker = this.tracker) != null) {
          ((WindowComponent) tracker).unregister(activity);
        }
      }
    } finally {
      LOCK.unlock();
    }
  }

  @Override
  public final void addLayoutListener(Context context, Config config, ListenerCallback consumer) {
    ListenerInfo existing;
    Activity activity = context instanceof Activity ? (Activity) context : null;
    EmptyWindowLayout emptyWindowLayout = EmptyWindowLayout.INSTANCE;
    if (activity == null) {
      // Only an Activity has a window to track, so any other context gets one empty layout and is
      // not stored.
      consumer.accept(new WindowLayoutInfo(emptyWindowLayout));
      return;
    }
    ReentrantLock reentrantLock = LOCK;
    reentrantLock.lock();
    try {
      WindowComponentRef tracker = this.tracker;
      if (tracker == null) {
        consumer.accept(new WindowLayoutInfo(emptyWindowLayout));
        return;
      }
      CopyOnWriteArrayList callbacks = this.callbacks;
      // This check runs before the new entry is added; otherwise the search would always find the
      // new entry itself.
      boolean alreadyTracked = false;
      if (callbacks == null || !callbacks.isEmpty()) {
        Iterator iterator = callbacks.iterator();
        while (iterator.hasNext()) {
          if (((ListenerInfo) iterator.next()).reference.equals(activity)) {
            alreadyTracked = true;
            break;
          }
        }
      }
      ListenerInfo added = new ListenerInfo(activity, config, consumer);
      callbacks.add(added);
      if (alreadyTracked) {
        // hand the new listener the last layout known for this activity
        Iterator iterator = callbacks.iterator();
        // The search starts at the front, so it finds the earliest entry for this activity, which
        // was added before the new one. If that entry has no layout yet, nothing is delivered now.
        while (true) {
          if (!iterator.hasNext()) {
            existing = null;
            break;
          }
          ListenerInfo candidate = (ListenerInfo) iterator.next();
          if (activity.equals(candidate.reference)) {
            existing = candidate;
            break;
          }
        }
        WindowLayoutInfo windowLayoutInfo = existing != null ? existing.window : null;
        if (windowLayoutInfo != null) {
          added.window = windowLayoutInfo;
          added.consumer.accept(windowLayoutInfo);
        }
      } else {
        WindowComponent windowComponent = (WindowComponent) tracker;
        // The window token is taken from the window's layout attributes and stays null if the
        // window or its attributes are missing.
        IBinder windowToken = null;
        Window window = activity.getWindow();
        if (window != null) {
          WindowManager.LayoutParams attributes = window.getAttributes();
          if (attributes != null) {
            windowToken = attributes.token;
          }
        }
        if (windowToken != null) {
          // With no token, an AttachListener holding the component and the activity is put on the
          // decor view instead of registering now.
          windowComponent.register(windowToken, activity);
        } else {
          AttachListener attachListener = new AttachListener(windowComponent, activity);
          activity.getWindow().getDecorView().addOnAttachStateChangeListener(attachListener);
        }
      }
    } finally {
      reentrantLock.unlock();
    }
  }
}
