package com.teldelor.khaled;

import android.app.Activity;

/**
 * Decides once per instance whether home-as-up is used, and keeps the answer.
 */
public final class HomeAsUpHelper {
   private boolean checked;
   private boolean homeAsUp;

   public final boolean shouldUseHomeAsUp(Activity activity, String upMode) {
      // The answer is computed on the first call only. Later calls return it even for another
      // activity or mode.
      if (!checked) {
         String message = "shouldUseHomeAsUp called from " + activity;
         boolean useHomeAsUp;
         // Any mode other than "none", null included, turns home-as-up on.
         if ("none".equals(upMode)) {
            useHomeAsUp = false;
         } else {
            useHomeAsUp = true;
         }

         resolved: {
            if (!useHomeAsUp) {
               // Even with mode "none", a declared parent activity turns it on.
               if (ActivityUtils.getParentActivityName(activity) != null) {
                  useHomeAsUp = true;
                  break resolved;
               }

               useHomeAsUp = false;
            } else {
               useHomeAsUp = true;
            }
         }

         this.homeAsUp = useHomeAsUp;
         this.checked = true;
      }

      return this.homeAsUp;
   }
}
