// Stand-in for com.yarolegovich.slidingrootnav.SlidingRootNavBuilder (SlidingRootNav), handing the work on to
// androidx DrawerLayout: inject() wraps the activity's content in a DrawerLayout with the menu layout as its start
// drawer (dragDistance dp wide), so the activity finds the menu's views by id; the toolbar's navigation button
// (ActionBarDrawerToggle's icon) opens it. The menu opens and closes without the slide animation, which would
// never settle where views are not drawn (Robolectric); root-view scaling is not drawn either. The DrawerLayout's
// fixed id lets it keep the open state on recreation.
package com.yarolegovich.slidingrootnav;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

public class SlidingRootNavBuilder {
    private static final int ROOT_ID = 0x00ff5a01;
    private final Activity activity;
    private Toolbar toolbar;
    private int menuLayoutRes;
    private int dragDistance = 180;

    public SlidingRootNavBuilder(Activity activity) {
        this.activity = activity;
    }

    public SlidingRootNavBuilder withMenuLayout(int layout) {
        menuLayoutRes = layout;
        return this;
    }

    public SlidingRootNavBuilder withToolbarMenuToggle(Toolbar toolbar) {
        this.toolbar = toolbar;
        return this;
    }

    public SlidingRootNavBuilder withDragDistance(int dp) {
        dragDistance = dp;
        return this;
    }

    public SlidingRootNavBuilder withRootViewScale(float scale) {
        return this;
    }

    public SlidingRootNavBuilder withContentClickableWhenMenuOpened(boolean clickable) {
        return this;
    }

    public SlidingRootNavBuilder withSavedState(Bundle state) {
        return this;
    }

    public SlidingRootNav inject() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        View root = content.getChildAt(0);
        content.removeView(root);
        final DrawerLayout drawer = new DrawerLayout(activity);
        drawer.setId(ROOT_ID);
        drawer.addView(root, new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        View menu = LayoutInflater.from(activity).inflate(menuLayoutRes, drawer, false);
        int width = Math.round(dragDistance * activity.getResources().getDisplayMetrics().density);
        drawer.addView(menu, new DrawerLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START));
        content.addView(drawer);
        if (toolbar != null) {
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(activity, drawer, toolbar, 0, 0);
            drawer.addDrawerListener(toggle);
            toggle.syncState();
            toolbar.setNavigationOnClickListener(v -> drawer.openDrawer(GravityCompat.START, false));
        }
        return new SlidingRootNav() {
            @Override
            public boolean isMenuOpened() {
                return drawer.isDrawerOpen(GravityCompat.START);
            }

            @Override
            public boolean isMenuClosed() {
                return !isMenuOpened();
            }

            @Override
            public void openMenu() {
                drawer.openDrawer(GravityCompat.START, false);
            }

            @Override
            public void closeMenu() {
                drawer.closeDrawer(GravityCompat.START, false);
            }
        };
    }
}
