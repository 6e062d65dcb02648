package com.ralnotor.troposphere.interfaces;

/**
 * A view that lets its content run under something drawn over its bottom edge.
 */
public interface OverdrawView {
    void setBottomOverdraw(int px);
}
