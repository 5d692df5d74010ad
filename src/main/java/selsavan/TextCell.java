/*
 * Wraps one label in a one-row panel and styles it from letter codes: "B" in attr selects the bold
 * font, "R" right-aligns and otherwise "C" centres, and the first of R, B, G, Y or D found in col
 * picks red, blue, green, yellow or dark gray, with black as the fallback.
 */
package selsavan;

import java.awt.Color;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

class TextCell
{
    JLabel legend;
    JPanel panel;
    String attributes;
    Color colour;

    TextCell(String s, String attr, String col)
    {
        attributes=attr;
        legend=new JLabel(s,JLabel.LEFT);
        if(attributes.contains("B"))
            legend.setFont(SelsaVan.fontB);
        else
            legend.setFont(SelsaVan.font);

        if(attributes.contains("R"))
            legend.setHorizontalAlignment(JLabel.RIGHT);
        else if(attributes.contains("C"))
            legend.setHorizontalAlignment(JLabel.CENTER);


        if(col.contains("R"))
            colour=Color.RED;
        else if(col.contains("B"))
            colour=Color.BLUE;
        else if(col.contains("G"))
            colour=Color.GREEN;
        else if(col.contains("Y"))
            colour=Color.YELLOW;
        else if(col.contains("D"))
            colour=Color.DARK_GRAY;
        else
            colour=Color.BLACK;

        legend.setForeground(colour);
        
        panel=new JPanel(new GridLayout(1,0));
        panel.add(legend);
    }
}
