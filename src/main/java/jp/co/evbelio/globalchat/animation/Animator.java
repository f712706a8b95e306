package jp.co.evbelio.globalchat.animation;

/**
 * Animation helpers.
 */
public class Animator {

    /**
     * AnimatorListener with empty callbacks, so anonymous subclasses override only the ones they
     * need (the same as the framework's AnimatorListenerAdapter).
     */
    public static class SimpleAnimatorListener implements android.animation.Animator.AnimatorListener {

        @Override
        public void onAnimationStart(android.animation.Animator animation) {
        }

        @Override
        public void onAnimationEnd(android.animation.Animator animation) {
        }

        @Override
        public void onAnimationCancel(android.animation.Animator animation) {
        }

        @Override
        public void onAnimationRepeat(android.animation.Animator animation) {
        }
    }
}
