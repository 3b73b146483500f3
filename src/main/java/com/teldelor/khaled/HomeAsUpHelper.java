/*
 * Decides once per instance whether an activity should use home-as-up, then caches the answer.
 * Later calls return the cached value and ignore their arguments.
 */
package com.teldelor.khaled;

import android.app.Activity;

public final class HomeAsUpHelper {
   private boolean checked;
   private boolean homeAsUp;

   public final boolean shouldUseHomeAsUp(Activity activity, String upMode) {
      if (!checked) {
         // Any upMode other than "none", including null, turns it on. "none" falls back to whether
         // the activity declares a parent.
         boolean useHomeAsUp = !"none".equals(upMode);
         if (!useHomeAsUp) {
            useHomeAsUp = ActivityUtils.getParentActivityName(activity) != null;
         }

         this.homeAsUp = useHomeAsUp;
         this.checked = true;
      }

      return this.homeAsUp;
   }
}
