/*
 * Holds a single instance that creates Google Analytics trackers on demand and caches one per
 * target. initialize must run before getInstance, which throws otherwise; later initialize calls
 * keep the first instance.
 */
package it.pelnovex.passwordid;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import it.pelnovex.passwords.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Mantiene la lista dei Tracker e il Singleton che dovrebbe avere l'applicazione.
 */
public final class AnalyticsTrackers {

  public enum AnalyticsTarget {
    APP
  }

  private static AnalyticsTrackers instance;

  public static synchronized void initialize(Context context) {
    if (instance == null) {
      instance = new AnalyticsTrackers(context);
    }
  }

  public static synchronized AnalyticsTrackers getInstance() {
    if (instance == null) {
      throw new IllegalStateException("Call initialize() before getInstance()");
    }
    return instance;
  }

  private final Map<AnalyticsTarget, Tracker> trackers = new HashMap<AnalyticsTarget, Tracker>();
  private final Context context;

  private AnalyticsTrackers(Context context) {
    // Keeps the application context so the singleton does not hold on to the caller, such as an
    // Activity.
    this.context = context.getApplicationContext();
  }

  /**
   * Builds the APP tracker from the app_tracker XML on first request, with advertising ID
   * collection turned on, and returns the cached tracker afterwards; any other target throws.
   */
  public synchronized Tracker getTracker(AnalyticsTarget trackerId) {
    if (!trackers.containsKey(trackerId)) {

      Tracker t;
      switch (trackerId) {
        case APP:
          t = GoogleAnalytics.getInstance(context).newTracker(R.xml.app_tracker);
          t.enableAdvertisingIdCollection(true);
          this.trackers.put(trackerId, t);
          break;
        default:
          throw new IllegalArgumentException("Unhandled analytics target " + trackerId);
      }
    }
    return trackers.get(trackerId);
  }
}
