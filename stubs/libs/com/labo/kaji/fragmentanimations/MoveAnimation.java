// Stand-in for fragmentanimations' MoveAnimation: a fragment slides in from below and out upward.
package com.labo.kaji.fragmentanimations;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public final class MoveAnimation {
    public static final int UP = 1;

    private MoveAnimation() {
    }

    /** UP is the only direction defined: entering moves up from one height below, leaving moves up by one height. */
    public static Animation create(int direction, boolean enter, long duration) {
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, enter ? 1f : 0f, Animation.RELATIVE_TO_SELF, enter ? 0f : -1f);
        animation.setDuration(duration);
        return animation;
    }
}
