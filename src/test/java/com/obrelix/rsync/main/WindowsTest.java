/*
 * Builds MainFrame and TestMenuBar and checks how their Swing components are arranged: which menus
 * exist, where the toolbar sits and which container holds each part. Each test disposes its window
 * in finally, so no frame stays open after a failed assert.
 */
package com.obrelix.rsync.main;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.Box;
import javax.swing.JPanel;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Needs a display (Xvfb under .ci/run).
 */
public class WindowsTest {

    @Test
    public void mainFrameHasTheSystemMenuAndTheToolbarPanel() {
        MainFrame frame = new MainFrame();
        try {
            // The menu is found by its component name, not by its visible text.
            assertEquals("system", frame.getJMenuBar().getMenu(0).getName());
            JPanel panel = (JPanel) frame.getContentPane();
            // Works only while the content pane is a JPanel with a BorderLayout; the north slot
            // must hold a Box.
            Component north = ((BorderLayout) panel.getLayout()).getLayoutComponent(BorderLayout.NORTH);
            assertTrue(north instanceof Box);
        } finally {
            frame.dispose();
        }
    }

    @Test
    public void testMenuBarShowsBothMenuBarsAndThePanel() {
        TestMenuBar window = new TestMenuBar();
        try {
            assertTrue(window.frame.isShowing());
            assertEquals(3, window.menuBar.getMenuCount());
            // menuBar2 sits inside the content pane rather than in the frame's menu-bar slot.
            assertSame(window.contentPane, window.menuBar2.getParent());
            assertSame(window.contentPane, window.pan.getParent());
            // Bounds mean something only after layout, which has run because the frame is showing;
            // the component at index 3 must not overlap pan.
            assertFalse(window.contentPane.getComponent(3).getBounds().intersects(window.pan.getBounds()));
        } finally {
            window.frame.dispose();
        }
    }
}
