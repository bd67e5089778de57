/*
 * Stand-in for the Umeng share SDK, which no registry serves: the look of the share board. The
 * values are only kept; the stand-in board is a plain list. Own code, written from the callers.
 */
package com.umeng.socialize.shareboard;

public class c {

    /** Board position: centre of the screen. */
    public static final int b = 1;
    /** Item background shape: none. */
    public static final int d = 0;

    int position = 2;
    int itemShape = 1;
    boolean indicatorVisible = true;
    int backgroundColor = 0;
    int textColor = 0;

    /** Board position. */
    public c e(int position) {
        this.position = position;
        return this;
    }

    /** Item background shape. */
    public c f(int shape) {
        this.itemShape = shape;
        return this;
    }

    /** Page indicator shown or not. */
    public c d(boolean visible) {
        this.indicatorVisible = visible;
        return this;
    }

    /** Board background colour. */
    public c d(int color) {
        this.backgroundColor = color;
        return this;
    }

    /** Board text colour. */
    public c b(int color) {
        this.textColor = color;
        return this;
    }
}
