/*
 * Shows a test window that stacks two menu bars, a white panel and a text field in one column of a
 * GridBagLayout, with the frame sized by pack from the panel's 400x400 preferred size and the
 * other components' preferred sizes.
 */
package com.obrelix.rsync.main;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class TestMenuBar {
	
    JFrame frame=new JFrame();
    JMenuBar menuBar=new JMenuBar();//顶部菜单栏
    JMenuBar menuBar2;//第二个菜单栏
    Container contentPane;
   
    JPanel pan;//窗口的主体内容
	public TestMenuBar() {
		String[] str=new String[]{"文件","操作","帮助"};
        for(int i=0;i<str.length;i++){
            menuBar.add(new JMenu(str[i]));
        }
        String[] str2=new String[]{"退出"};
        menuBar2=new JMenuBar();
        for(int i=0;i<str2.length;i++){
            menuBar2.add(new JMenu(str2[i]));
        }
        contentPane=frame.getContentPane();
        // Rows: 0 is the top menu bar, 1 the second bar, 2 the panel, 3 the text field; all are in
        // column 0.
        contentPane.setLayout(new GridBagLayout());//设置布局管理器
        pan=new JPanel(){
            @Override
            public void paint(Graphics g) {
                g.setColor(Color.white);
                g.fillRect(0, 0, getWidth(), getHeight());
            }
        };
        pan.setPreferredSize(new Dimension(400,400));
        // Only the panel has weighty 1.0, so extra height on resize goes to it while the bars and
        // the text field keep their preferred height; weightx 1.0 on every component lets each row
        // stretch to full width.
        add(contentPane,pan,0,2,1.0,1.0);
        add(contentPane,menuBar,0,0,1.0,0.0);
        add(contentPane,menuBar2,0,1,1.0,0.0);
        JTextField textField=new JTextField("指定文本内容");
        // The text field has its own row under the panel, which paints over its whole cell.
        add(contentPane,textField,0,3,1.0,0.0);
      
        frame.pack();
        frame.setVisible(true);
        // Closing the window ends the JVM.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	}
	
	/**
	 * Places child in the given cell of main, which must use GridBagLayout; fill BOTH makes the
	 * child fill its whole cell.
	 */
	public void add(Container main,Container child,int gridx,int gridy,double weightx,double weighty){
        GridBagConstraints c=new GridBagConstraints();
        c.gridx=gridx;
        c.gridy=gridy;
        c.weightx=weightx;
        c.weighty=weighty;
        c.fill=GridBagConstraints.BOTH;
        main.add(child, c);
    }
	
	public static void main(String[] args) {
		new TestMenuBar();
	}

}
