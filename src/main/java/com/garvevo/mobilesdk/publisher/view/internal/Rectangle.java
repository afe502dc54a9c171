/*
 * Tests whether a given rectangle lies wholly inside this one, with checks ordered so that
 * negative sizes and int overflow of the right and bottom edges do not give wrong answers.
 */
package com.garvevo.mobilesdk.publisher.view.internal;

public class Rectangle {
    private int x;
    private int y;
    private int width;
    private int height;

    public Rectangle(int x, int y, int width, int height){
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public boolean contains(int gotX, int gotY, int gotWidth, int gotHeight) {
        int w = this.width;
        int h = this.height;
        // OR-ing the four values gives a negative result whenever any of them has its sign bit
        // set, so one test covers all four.
        if ((w | h | gotWidth | gotHeight) < 0) {
            // At least one of the dimensions is negative...
            return false;
        }
        // Note: if any dimension is zero, tests below must return false...
        int rectX = this.x;
        int rectY = this.y;
        if (gotX < rectX || gotY < rectY) {
            return false;
        }
        w += rectX;
        gotWidth += gotX;
        //    overflow || intersect
        if (gotWidth <= gotX) {
            if (w >= rectX || gotWidth > w) return false;
        } else {
            // Example: this x=0, w=10 and given x=5, w=10 give ends 10 and 15; 15 > 10 rejects it.
            if (w >= rectX && gotWidth > w) return false;
        }
        h += rectY;
        gotHeight += gotY;
        //      overflow || intersect
        if (gotHeight <= gotY) {
            if (h >= rectY || gotHeight > h) return false;
        } else {
            if (h >= rectY && gotHeight > h) return false;
        }
        return true;
    }
}
