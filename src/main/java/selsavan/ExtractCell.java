/*
 * Holds one display row of extract table data: a legend label, a value label and a blank spacer in
 * a one-row grid, or only the value label when built without a legend. Attribute letters choose a
 * bold font (B) and right (R) or centered (C) alignment, with R winning over C; putVal and getVal
 * set and read the value text.
 */
package selsavan;

import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * class that supports extract table data
 *
 */
class ExtractCell {
  JLabel legend, value, blank;
  JPanel panel;
  String attributes;
  int location;		// tab where the data is found
  
  ExtractCell(String leg, String attr){
	// The attribute string must not be null, since contains is called on it directly.
	attributes = attr;
	legend = new JLabel(leg, SwingConstants.LEFT);
	value = new JLabel(" ", SwingConstants.LEFT);
	blank = new JLabel(" ", SwingConstants.LEFT);
	if (attributes.contains("B")){
		legend.setFont(SelsaVan.fontB);
		value.setFont(SelsaVan.fontB);
	}
	else{
		legend.setFont(SelsaVan.font);
	    value.setFont(SelsaVan.font);
	}
	// alignment
	if (attributes.contains("R")){
		legend.setHorizontalAlignment(SwingConstants.RIGHT);
		value.setHorizontalAlignment(SwingConstants.RIGHT);
	}
	else if (attributes.contains("C")){
		legend.setHorizontalAlignment(SwingConstants.CENTER);
		value.setHorizontalAlignment(SwingConstants.CENTER);
	}

	panel = new JPanel(new GridLayout(1,0));	// create panel & layout
	panel.add(legend);
	panel.add(value);
	panel.add(blank);
	// Records the index of the last tab, so a cell has to be built right after its tab is added to
	// Upt.parameterPane and before any other tab is added.
	location = Upt.parameterPane.getTabCount() - 1;		// keep track of which tab this cell is added to
  }
  
  ExtractCell(String attr){	// same as above, w/o legend
	  	attributes = attr;
		value = new JLabel(" ", SwingConstants.LEFT);
		if (attributes.contains("B"))
			value.setFont(SelsaVan.fontB);
		else
		    value.setFont(SelsaVan.font);
		// alignment
		if (attributes.contains("R"))
			value.setHorizontalAlignment(SwingConstants.RIGHT);
		else if (attributes.contains("C"))
			value.setHorizontalAlignment(SwingConstants.CENTER);

		panel = new JPanel(new GridLayout(1,0));	// create panel & layout
		panel.add(value);
		location = Upt.parameterPane.getTabCount() - 1;				
	  }
  
  void putVal(String s){
	  value.setText(s);
  }
  
  String getVal(){
	  return value.getText();
  }
  
  
}
