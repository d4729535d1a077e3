/*
 * The action code given at construction picks the effect, and target must be of the matching type:
 * a LockPromptActivity for codes 0 to 2, a PermissionSection for any other code.
 */
package app.ui;

import android.view.View;

import com.altenex.callguard.LockPromptActivity;

// Handles the lock prompt's Google, AI and close buttons, and toggles a PermissionSection open or closed.
public final class LockPromptClickListener implements View.OnClickListener { public final int action; public final Object target;
    /**
     * The target is cast on each click, so a target of the wrong type throws ClassCastException at
     * click time, not at construction.
     */
    public LockPromptClickListener(Object target, int action){this.action=action;this.target=target;}
@Override public final void onClick(View view) {LockPromptActivity activity;
  
                   // Codes 0 and 1 pass the activity's current sessionId with the tags "google"
                   // and "ai", while code 2 reports a "close" result for that session.
                   switch(action){
                    case 0:
                        activity = (LockPromptActivity)target;
                        activity.callGuard.onLockPromptAuthenticated(activity, activity.sessionId, "google"); break;
                    case 1:
                        activity = (LockPromptActivity)target;
                        activity.callGuard.onLockPromptAuthenticated(activity, activity.sessionId, "ai"); break;
                    case 2:
                        activity = (LockPromptActivity)target;
                        activity.callGuard.onLockPromptResult(activity, activity.sessionId, "close"); break;
                  // Flips the stored flag first so that refresh redraws the section in its new
                  // state.
                  default:PermissionSection section=(PermissionSection)target;
    section.expanded=!section.expanded;section.refresh();}}
    }
