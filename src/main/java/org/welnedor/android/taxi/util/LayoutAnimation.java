/*
 * Hides and shows a view by sliding it along its Y translation. A slide-out animator ends by
 * setting the view GONE, and a slide-in animator moves it from the offset back to zero. show and
 * hide each cancel whichever animation is running the other way, so rapid toggling reverses the
 * motion.
 */
package org.welnedor.android.taxi.util;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

public class LayoutAnimation {
    public static final int ANIMATION_SLIDE_UP = -1;
    public static final int ANIMATION_SLIDE_DOWN = 1;

    private static final int ANIMATION_DURATION = 200;

    private View mView;
    /**
     * Multiplies the moving distance to set the slide direction. For example, distance 120 with
     * ANIMATION_SLIDE_UP (-1) slides out from 0 to -120.
     */
    private int mDirection; // 1 or -1
    private int mMovingDistance;
    private ObjectAnimator mObjectAnimatorSlideOut;
    private ObjectAnimator mObjectAnimatorSlideIn;
    private Listener mListener;

    public LayoutAnimation(View view, int movingDistance, int direction) {
        mView = view;
        mMovingDistance = movingDistance;
        mDirection = direction;

        setupSlideOutAnimation();
        setupSlideInAnimation();
    }

    private void setupSlideOutAnimation() {
        int distance = mDirection * mMovingDistance;
        mObjectAnimatorSlideOut =
                ObjectAnimator.ofFloat(mView, "translationY", 0, distance);
        mObjectAnimatorSlideOut.setDuration(ANIMATION_DURATION);
        mObjectAnimatorSlideOut.setInterpolator(new AccelerateInterpolator());
        mObjectAnimatorSlideOut.addListener(new AnimationListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Also runs when the animation is cancelled, because Animator calls onAnimationEnd
                // after onAnimationCancel.
                mView.setVisibility(View.GONE);
            }
        });
    }

    private void setupSlideInAnimation() {
        int distance = mDirection * mMovingDistance;
        mObjectAnimatorSlideIn =
                ObjectAnimator.ofFloat(mView, "translationY", distance, 0);
        mObjectAnimatorSlideIn.setDuration(ANIMATION_DURATION);
        mObjectAnimatorSlideIn.addListener(new AnimationListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Also fires when hide cancels a slide-in that is still running.
                if (mListener != null) {
                    mListener.onSlideInAnimationEnd();
                }
            }
        });
    }

    public void show() {
        if (mObjectAnimatorSlideOut.isRunning()) {
            // Cancelling triggers the GONE listener, so the view has to be made visible after this
            // call, not before.
            mObjectAnimatorSlideOut.cancel();

            mView.setVisibility(View.VISIBLE);
            mObjectAnimatorSlideIn.start();
        } else {
            // A visible, idle view is left alone, so repeated show calls do not restart the slide.
            if (mView.getVisibility() == View.GONE) {
                mView.setVisibility(View.VISIBLE);
                mObjectAnimatorSlideIn.start();
            }
        }
    }

    public void hide() {
        if (mObjectAnimatorSlideIn.isRunning()) {
            mObjectAnimatorSlideIn.cancel();
        }

        if (!mObjectAnimatorSlideOut.isRunning() &&
                mView.getVisibility() == View.VISIBLE) {
            // Slide-out always starts from translation 0, so a slide-in cut short jumps back to
            // the resting place first.
            mObjectAnimatorSlideOut.start();
        }
    }

    public void setListener(Listener l) {
        mListener = l;
    }

    public interface Listener {
        void onSlideInAnimationEnd();
    }

    /**
     * No-op adapter, so the anonymous listeners above only need to override onAnimationEnd.
     */
    public class AnimationListener implements Animator.AnimatorListener {

        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {

        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    }
}
