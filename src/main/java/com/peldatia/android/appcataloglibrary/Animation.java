/*
 * Maps four slide-direction codes to pairs of animation resources and applies them to an
 * activity's next transition with overridePendingTransition. getReverse gives each code's
 * opposite, so a later transition can mirror an earlier one.
 */
package com.peldatia.android.appcataloglibrary;

import android.app.Activity;

public class Animation {

    public static final String INTENT = "animation";

    /**
     * Codes 0 to 3 are the only values with their own branch in run and getReverse; any other int
     * takes the default branch.
     */
    public static final int SLIDE_LEFT_TO_RIGHT = 0;
    public static final int SLIDE_RIGHT_TO_LEFT = 1;
    public static final int SLIDE_TOP_TO_BOTTOM = 2;
    public static final int SLIDE_BOTTOM_TO_TOP = 3;

    int speed = 200;

    /**
     * The first resource animates the incoming activity and the second the outgoing one; Android
     * applies them only if this is called right after startActivity or finish.
     */
    public static void run(Activity activity, int type) {
        switch (type) {
            case SLIDE_RIGHT_TO_LEFT:
                activity.overridePendingTransition(R.anim.slide_right_to_left_a, R.anim.slide_right_to_left_b);
                break;
            case SLIDE_LEFT_TO_RIGHT:
                activity.overridePendingTransition(R.anim.slide_left_to_right_a, R.anim.slide_left_to_right_b);
                break;
            case SLIDE_TOP_TO_BOTTOM:
                activity.overridePendingTransition(R.anim.slide_top_to_bottom_a, R.anim.slide_top_to_bottom_b);
                break;
            case SLIDE_BOTTOM_TO_TOP:
                activity.overridePendingTransition(R.anim.slide_bottom_to_top_a, R.anim.slide_bottom_to_top_b);
                break;
            // An unknown code such as 7 plays the right-to-left slide, the same as code 1.
            default:
                activity.overridePendingTransition(R.anim.slide_right_to_left_a, R.anim.slide_right_to_left_b);
                break;
        }

    }

    /**
     * Swaps within the horizontal pair (0 and 1) and the vertical pair (2 and 3), so
     * SLIDE_TOP_TO_BOTTOM (2) returns SLIDE_BOTTOM_TO_TOP (3).
     */
    public static int getReverse(int type) {
        int reverse;
        switch (type) {
            case SLIDE_RIGHT_TO_LEFT:
                reverse = SLIDE_LEFT_TO_RIGHT;
                break;
            case SLIDE_LEFT_TO_RIGHT:
                reverse = SLIDE_RIGHT_TO_LEFT;
                break;
            case SLIDE_TOP_TO_BOTTOM:
                reverse = SLIDE_BOTTOM_TO_TOP;
                break;
            case SLIDE_BOTTOM_TO_TOP:
                reverse = SLIDE_TOP_TO_BOTTOM;
                break;
            // Any unknown code returns SLIDE_RIGHT_TO_LEFT (1).
            default:
                reverse = SLIDE_RIGHT_TO_LEFT;
                break;
        }
        return reverse;
    }

}
