package util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public final class ViewUtils {
    private static final List<Animator> running = new ArrayList<>();

    private ViewUtils() {
    }

    /**
     * Shows the view, fading it in from transparent.
     */
    public static void fadeIn(View view) {
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                running.remove(animation);
            }
        });
        running.add(animator);
        animator.start();
    }

    /**
     * Cancels the fades still running, so none holds on to a destroyed screen's views.
     */
    public static void cleanUp() {
        for (Animator animator : new ArrayList<>(running)) {
            animator.cancel();
        }
        running.clear();
    }
}
