/*
 * Stand-in for the swipeactionadapter library, which no package registry serves. Written from
 * what MusicasFragment and MusicasAdapter call, and nothing more.
 */
package com.wdullaer.swipeactionadapter;

/**
 * Direction and reach of a swipe: NORMAL once the row passed the near threshold, FAR once it
 * passed the far threshold. LEFT means the row was dragged to the left.
 */
public enum SwipeDirection {
    DIRECTION_FAR_LEFT,
    DIRECTION_NORMAL_LEFT,
    DIRECTION_NORMAL_RIGHT,
    DIRECTION_FAR_RIGHT;

    public boolean isLeft() {
        return this == DIRECTION_FAR_LEFT || this == DIRECTION_NORMAL_LEFT;
    }

    public boolean isRight() {
        return this == DIRECTION_FAR_RIGHT || this == DIRECTION_NORMAL_RIGHT;
    }
}
