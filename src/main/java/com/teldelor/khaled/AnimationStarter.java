/*
 * Runnable that starts an animation on a view when run, holding the view only weakly so a pending
 * start does not keep the view alive.
 */
package com.teldelor.khaled;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {
    private final Animation animation;
    /**
     * Weak, so a view dropped from the layout can be collected before run is called.
     */
    private final WeakReference viewRef;

    public AnimationStarter(View view, Animation animation) {
        this.viewRef = new WeakReference(view);
        this.animation = animation;
    }

    public final void run() {
        View view = (View) this.viewRef.get();
        // A collected view, null animation or gone view skips the start.
        if (view != null && animation != null && view.getVisibility() != View.GONE) {
            view.startAnimation(animation);
        }
    }
}
