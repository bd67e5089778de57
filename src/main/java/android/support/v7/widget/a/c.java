/*
 * Offers three ways to show a RecyclerView child moved by offsets f and f2. Class a paints the
 * child onto the canvas itself, shifted by the offsets, in one of two draw calls chosen by i, and
 * switches the child's visibility. Class b moves the child through its translation properties and
 * clears them in a(View). Class c_2 builds on b: while z is true it raises the child with af.m
 * above its siblings' af.K values, keeping the prior value in a view tag that a(View) restores.
 */
package android.support.v7.widget.a;

import android.graphics.Canvas;
import android.support.v4.view.af;
import android.support.v7.widget.RecyclerView;
import android.view.View;

class c {

    static class a implements android.support.v7.widget.a.b {

        @Override // android.support.v7.widget.a.b
        public void a(View view) {
            view.setVisibility(0);
        }

        @Override // android.support.v7.widget.a.b
        public void b(View view) {
            view.setVisibility(4);
        }

        /**
         * Saving and restoring around the translate keeps the offset from leaking into anything
         * drawn on this canvas afterwards.
         */
        private void a(Canvas canvas, RecyclerView recyclerView, View view, float f, float f2) {
            canvas.save();
            canvas.translate(f, f2);
            recyclerView.drawChild(canvas, view, 0L);
            canvas.restore();
        }

        @Override // android.support.v7.widget.a.b
        public void a(Canvas canvas, RecyclerView recyclerView, View view, float f, float f2, int i, boolean z) {
            // The two draw methods split on i: this one paints for every mode except 2, and b(...)
            // paints only for mode 2, so for a given i only one of them draws the child.
            if (i != 2) {
                a(canvas, recyclerView, view, f, f2);
            }
        }

        @Override // android.support.v7.widget.a.b
        public void b(Canvas canvas, RecyclerView recyclerView, View view, float f, float f2, int i, boolean z) {
            if (i == 2) {
                a(canvas, recyclerView, view, f, f2);
            }
        }
    }

    static class c_2 extends b {

        @Override
        public void a(Canvas canvas, RecyclerView recyclerView, View view, float f, float f2, int i, boolean z) {
            // Lift the active view above its siblings once, remembering its previous elevation
            if (z && view.getTag(android.support.v7.d.b.c.item_touch_helper_previous_elevation) == null) {
                // Captured before af.m changes it, so a(View) can put the original value back; the
                // null-tag check means later frames with z still true neither lift again nor
                // overwrite the saved value.
                Float previousElevation = Float.valueOf(af.K(view));
                // For example, if the other children yield 2 and 4, the view is set to 5; with no
                // other children it gets 1.
                af.m(view, 1.0f + a(recyclerView, view));
                view.setTag(android.support.v7.d.b.c.item_touch_helper_previous_elevation, previousElevation);
            }
            super.a(canvas, recyclerView, view, f, f2, i, z);
        }

        /**
         * Returns the largest af.K value among the children other than view, starting from 0, so
         * zero or negative values all give 0.
         */
        private float a(RecyclerView recyclerView, View view) {
            int childCount = recyclerView.getChildCount();
            float f = 0.0f;
            for (int i = 0; i < childCount; i++) {
                View childAt = recyclerView.getChildAt(i);
                if (childAt != view) {
                    float elevation = af.K(childAt);
                    if (elevation > f) {
                        f = elevation;
                    }
                }
            }
            return f;
        }

        @Override
        public void a(View view) {
            Object tag = view.getTag(android.support.v7.d.b.c.item_touch_helper_previous_elevation);
            if (tag != null && (tag instanceof Float)) {
                af.m(view, ((Float) tag).floatValue());
            }
            // Clearing the tag lets the next call with z true record a fresh previous value.
            view.setTag(android.support.v7.d.b.c.item_touch_helper_previous_elevation, null);
            super.a(view);
        }
    }

    static class b implements android.support.v7.widget.a.b {

        @Override // android.support.v7.widget.a.b
        public void a(View view) {
            // Undoes the offsets applied by this class's draw method.
            view.setTranslationX(0.0f);
            view.setTranslationY(0.0f);
        }

        @Override // android.support.v7.widget.a.b
        public void b(View view) {
        }

        @Override // android.support.v7.widget.a.b
        public void a(Canvas canvas, RecyclerView recyclerView, View view, float f, float f2, int i, boolean z) {
            view.setTranslationX(f);
            view.setTranslationY(f2);
        }

        @Override // android.support.v7.widget.a.b
        public void b(Canvas canvas, RecyclerView recyclerView, View view, float f, float f2, int i, boolean z) {
        }
    }
}
