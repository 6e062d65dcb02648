/*
 * The three header states an adapter returns per first visible position.
 */
package com.ralnotor.troposphere.views;

public enum PinnedHeaderState {
    PINNED_HEADER_GONE, PINNED_HEADER_VISIBLE, PINNED_HEADER_PUSHED_UP
}
