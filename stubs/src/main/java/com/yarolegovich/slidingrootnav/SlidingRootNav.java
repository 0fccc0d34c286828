// Stand-in for com.yarolegovich.slidingrootnav.SlidingRootNav (SlidingRootNav): the injected menu.
package com.yarolegovich.slidingrootnav;

/**
 * Only the plain open and close calls and state checks, unlike the library's interface, which also
 * offers animated variants, menu locking and getLayout.
 */
public interface SlidingRootNav {
    boolean isMenuOpened();

    boolean isMenuClosed();

    void openMenu();

    void closeMenu();
}
