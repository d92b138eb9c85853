// Stand-in for the in-game activity platform SDK: the screen rectangle an app view is given.
package com.vasd.gamelet.api;

public class ViewInfo {
    public final int x;
    public final int y;
    public final int width;
    public final int height;

    public ViewInfo(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
