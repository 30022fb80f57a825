/*
 * Logs the navigation events that a custom tab reports for a ViewRecordActivity and keeps the
 * fingerprint session alive while the tab is in use. Every event, whatever its code, first resets
 * the session's disconnect timer through the activity's context. Only TAB_HIDDEN does more: it may
 * ask the session manager to authenticate again.
 */
package it.pelnovex.passwordid.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.customtabs.CustomTabsCallback;

import it.pelnovex.common.logger.LogFacade;
import it.pelnovex.passwordid.FingerprintSessionManager;

public final class CustomTabsNavigationCallback extends CustomTabsCallback {

  /**
   * Read only for its context field, which ViewRecordActivity sets to itself in onCreate, so the
   * cast to Activity below relies on that assignment having run.
   */
  final ViewRecordActivity activity;

  public CustomTabsNavigationCallback(ViewRecordActivity activity) {
    super();
    this.activity = activity;
  }

  @Override
  public final void extraCallback(String callbackName, Bundle args) {
    LogFacade.warn("ViewRecordActivity::extraCallback: callbackName = " + callbackName);
    super.extraCallback(callbackName, args);
  }

  @Override
  public final void onNavigationEvent(int navigationEvent, Bundle extras) {
    // This runs before the switch, so any event the browser sends counts as activity, including
    // codes the switch does not name.
    FingerprintSessionManager.resetDisconnectTimer((Activity) activity.context);
    switch (navigationEvent) {
      case NAVIGATION_STARTED:
        LogFacade.warn("ViewRecordActivity::onNavigationEvent: NAVIGATION_STARTED ");
        break;
      case NAVIGATION_FINISHED:
        LogFacade.warn("ViewRecordActivity::onNavigationEvent: NAVIGATION_FINISHED ");
        break;
      case NAVIGATION_ABORTED:
        LogFacade.warn("ViewRecordActivity::onNavigationEvent: NAVIGATION_ABORTED ");
        break;
      case TAB_SHOWN:
        LogFacade.warn("ViewRecordActivity::onNavigationEvent: TAB_SHOWN ");
        break;
      case TAB_HIDDEN:
        LogFacade.warn("ViewRecordActivity::onNavigationEvent: TAB_HIDDEN ");
        // richiede autenticazione appena finisce l'attività
        if (FingerprintSessionManager.getSessionManager().connectionState == 2000 &&
        !FingerprintSessionManager.getSessionManager().isActivityReady()) {
          // Authentication is requested only when the session's connectionState equals 2000 and
          // isActivityReady returns false; in every other state, hiding the tab only logs. A fixed
          // tag string is passed.
          FingerprintSessionManager.getSessionManager().requestAuthentication("richiestadoporiaccenzioneschermo");
        }
        break;
      default:
        LogFacade.warn("ViewRecordActivity::onNavigationEvent: Code = " + navigationEvent);
    }
    if (extras != null)
      LogFacade.warn("ViewRecordActivity::onNavigationEvent: extras size  = " + extras.size());
  }
}
