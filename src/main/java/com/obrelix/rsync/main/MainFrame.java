/*
 * Sets up a Swing window whose content is a BorderLayout panel with an empty horizontal Box at the
 * top, plus a menu bar holding a single empty "system" menu.
 */
package com.obrelix.rsync.main;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.HeadlessException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;

public class MainFrame extends JFrame {

    public MainFrame() throws HeadlessException {
	init();
	initTopLevelDndHandler();
	// With DO_NOTHING_ON_CLOSE the close button neither hides the frame nor exits.
	setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    }

    private void init() {

	JMenu jm = new JMenu("system");
	jm.setName("system");

	JPanel all = new JPanel(new BorderLayout());
		
	all.add(createToolBar(), BorderLayout.NORTH);

	JMenuBar menuBar = new JMenuBar();
	menuBar.add(jm);
	setJMenuBar(menuBar);
	setContentPane(all);
    }

    private Component createToolBar() {

	Box toolPanel = new Box(BoxLayout.X_AXIS);
	return toolPanel;
    }

    public void initTopLevelDndHandler() {

    }

    public static void main(String[] args) {
		MainFrame frame = new MainFrame();
		// The size is set directly because pack is never called.
		frame.setSize(640, 480);
		frame.setVisible(true);
    }

}
