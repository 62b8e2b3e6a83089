/*
 * A plain holder for the pixel distances top, bootom, left and right and a notch status. Each is
 * an int that starts at 0 and is changed only through its setter, with a getter for each of the
 * four distances. Nothing here checks ranges or signs.
 */
package com.caltanix.sdk.utils.notch;

/**
 * The unsafe distances (px) that a notch or cutout takes from each edge of the screen.
 */
public class DisplayMarginSize {
    private int top;
    private int bootom;
    private int left;
    private int right;
    private int notchStatus;

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public int getBootom() {
        return bootom;
    }

    public void setBootom(int bootom) {
        this.bootom = bootom;
    }

    public int getLeft() {
        return left;
    }

    public void setLeft(int left) {
        this.left = left;
    }

    public int getRight() {
        return right;
    }

    public void setRight(int right) {
        this.right = right;
    }

    public void setNotchStatus(int notchStatus) {
        this.notchStatus = notchStatus;
    }
}
