/*
 * Builds the development tool kit as an internal frame holding a toolbar and a desktop pane where
 * the converter, extractor and hex-namer windows live. The frame starts hidden and toolsButton
 * starts disabled. Pressing the button shows the frame and disables the button; closing the frame
 * hides it and enables the button again. All parts are static, so building a second Tools replaces
 * the shared frame and button.
 */
package selsavan;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JToolBar;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

// the top frame for the development tool kit

public class Tools extends JFrame implements ActionListener,InternalFrameListener
{
	static JDesktopPane desktop;
	static JButton toolsButton;
	static JInternalFrame frame;
	static Dimension frameSize;

	static Convert converter;
	static Extractor extractor;
	static HexNamer hexNamer;

	Tools()
	{
		// The image path is relative to the working directory.
		Image toolsImage=Toolkit.getDefaultToolkit().getImage("Images/Tools.gif");
		ImageIcon toolsIcon = new ImageIcon(toolsImage);
		toolsButton = new JButton(toolsIcon);
		toolsButton.setToolTipText("Tool kit.");
		toolsButton.setBorder(BorderFactory.createRaisedBevelBorder());
		toolsButton.setFocusable(false);
		toolsButton.addActionListener(this);
		// Starts disabled; in this class only the frame's closing handler enables it.
		toolsButton.setEnabled(false);

		converter=new Convert();
		extractor =new Extractor();
		hexNamer=new HexNamer();

		JToolBar toolbar = new JToolBar();
		toolbar.setFloatable(false);

		toolbar.addSeparator();
		toolbar.add(converter.s15Button);
		toolbar.addSeparator();
		toolbar.add(converter.BFButton);
		toolbar.addSeparator();
		toolbar.add(extractor.extractorButton);
		toolbar.addSeparator();
		toolbar.add(hexNamer.hexNamerButton);
		toolbar.addSeparator();

		// Resizable and closable, but neither maximizable nor iconifiable.
		frame = new JInternalFrame("Development tool kit.", true, true, false, false);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		frameSize = new Dimension(850, 650);
		frame.setSize(frameSize);
		frame.setVisible(false);
		frame.setFrameIcon(toolsIcon);
		frame.addInternalFrameListener(this);

		Container content = frame.getContentPane();
		content.setBackground(Color.white);

		desktop = new JDesktopPane();
		desktop.setDragMode(JDesktopPane.OUTLINE_DRAG_MODE);
		// A transparent desktop lets the white content background show behind the tool windows.
		desktop.setOpaque(false);
		
		content.add(desktop, BorderLayout.CENTER);
		content.add(toolbar, BorderLayout.NORTH);

		// Each tool supplies both a frame placed on this desktop and the toolbar button added
		// above.
		desktop.add(converter.frame);
		desktop.add(extractor.frame);
		desktop.add(hexNamer.frame);
	}

	// all about the frame
	public void internalFrameClosing(InternalFrameEvent e)
	{
		// Only the tool kit frame is handled. It is hidden so that a later button press can show
		// the same frame again.
		if(e.getSource()==frame)
		{
			toolsButton.setEnabled(true);
			frame.setVisible(false);
		}
	}
	
	public void internalFrameClosed(InternalFrameEvent e){};
	public void internalFrameOpened(InternalFrameEvent e){};
	public void internalFrameIconified(InternalFrameEvent e){};
	public void internalFrameDeiconified(InternalFrameEvent e){};
	public void internalFrameActivated(InternalFrameEvent e){};
	public void internalFrameDeactivated(InternalFrameEvent e){};


	public void actionPerformed(ActionEvent e)
	{
		if(e.getSource()==toolsButton)
		{
			toolsButton.setEnabled(false);
			frame.setVisible(true);
		}
	}
	
}// end of Tools.java
