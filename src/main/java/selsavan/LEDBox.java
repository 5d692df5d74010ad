/*
 * Shows a legend beside an LED icon that the set methods switch among off, red, yellow and green;
 * it starts off. Each instance loads its own four images from the relative Images folder, which is
 * resolved against the working directory.
 */
package selsavan;

import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

class LEDBox{
	JLabel legend;
	JLabel led;
	JPanel panel;

	Image ledoff=Toolkit.getDefaultToolkit().getImage("Images/ledoff.gif");
	ImageIcon ledoffIcon=new ImageIcon(ledoff);		
	Image redled=Toolkit.getDefaultToolkit().getImage("Images/redled.gif");
	ImageIcon redledIcon=new ImageIcon(redled);		
	Image yellowled=Toolkit.getDefaultToolkit().getImage("Images/yellowled.gif");
	ImageIcon yellowledIcon=new ImageIcon(yellowled);
	Image greenled=Toolkit.getDefaultToolkit().getImage("Images/greenled.gif");
	ImageIcon greenledIcon=new ImageIcon(greenled);		

	LEDBox(String s, Font h){
		legend=new JLabel(s,SwingConstants.RIGHT);
		legend.setFont(h);
		led=new JLabel(ledoffIcon,SwingConstants.LEFT);
		panel=new JPanel(new GridLayout(1,0));
		panel.add(legend);
		panel.add(led);

	}

	void setRed(){
		led.setIcon(redledIcon);
	}

	void setYellow(){
		led.setIcon(yellowledIcon);
	}

	void setGreen(){
		led.setIcon(greenledIcon);
	}

	void setOff(){
		led.setIcon(ledoffIcon);
	}	
}
