/*
 * Builds an export panel and writes the settings of chosen tabs to a comma-separated file. The
 * constructor lays out a read-only file name field with a chooser button, an "All tabs" box and
 * one check box per tab. actionPerformed keeps the chosen path in exportFile and turns the per-tab
 * boxes on or off. writeData then reads Upt's temporary data file tag by tag, matching each item
 * tag to the right Upt user item array by counting tags, and writes one row per visible item with
 * one column per program number.
 */
package selsavan;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

public class Export extends JFrame implements ActionListener {
  JPanel panel, filePanel, upperPanel, lowerPanel;
  /**
   * Sized to Upt.MAXTABS, but only indexes 0 to tabs-1 are created, so every loop over it stops at
   * tabs.
   */
  JCheckBox[] cb;
  JCheckBox exportAll;
  JFileChooser chooserCSV;		// CSV chooser
  FileFilter filterCSV;			// filter to get .CSV files
  JButton fileButton;
  JTextField fileName;
  JLabel legend;
  /**
   * Number of tabs given at construction; it limits both the check boxes that exist and the tabs
   * writeData will export.
   */
  int tabs;
  String exportFile = "";
  BufferedWriter wrExport;
  
  Export(int t, String s){
	tabs = t;
	exportFile = s;
    exportAll = new JCheckBox("All tabs");
    exportAll.addActionListener(this);
    filterCSV = new CSVFilter();
    
    // create filter to allow only .CSV files
    chooserCSV = new JFileChooser();
    chooserCSV.setAcceptAllFileFilterUsed(false);
    chooserCSV.setFileFilter(new CSVFilter());
    chooserCSV.updateUI();
    
    fileButton = new JButton(Upt.loadDiskIcon);		// bring up file chooser
    fileButton.setToolTipText("Select file for exporting data to.");
    fileButton.setBorder(BorderFactory.createRaisedBevelBorder());
    fileButton.setFocusable(false);
    fileButton.addActionListener(this);
    
    legend = new JLabel("Select tabs to export");
    legend.setFont(SelsaVan.font);
    fileName = new JTextField(exportFile,30);// cannot be edited, only set via button
    fileName.setFont(SelsaVan.font);
    fileName.setEditable(false);
    
    filePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    filePanel.setBorder(BorderFactory.createLineBorder(Color.gray));
    filePanel.setMinimumSize(new Dimension(300,40));
    filePanel.setPreferredSize(new Dimension(450,60));
    filePanel.setMaximumSize(new Dimension(450,60));
    filePanel.add(fileName);
    filePanel.add(fileButton);

    upperPanel = new JPanel(new GridLayout(0,1));
    upperPanel.add(filePanel);
    upperPanel.add(legend);
    upperPanel.add(exportAll);
    
    // make a checkBox for export select each tab
    cb = new JCheckBox[Upt.MAXTABS];
    // Two columns, so the tab check boxes fill the panel two to a row.
    lowerPanel = new JPanel(new GridLayout(0,2));
    for (int i = 0; i < tabs; i++ ){
    	cb[i] = new JCheckBox(Upt.parameterPane.getTitleAt(i));
    	lowerPanel.add(cb[i]);
    }
    
    panel = new JPanel(new GridLayout(2,1));
    panel.add(upperPanel);
    panel.add(lowerPanel);
  }
  
  // exportAll check box turns them all on and makes each checkBox un-selectable
  // file chooser opens, accept button sets fileString and updates text field
  public void actionPerformed(ActionEvent e){
	  if(e.getSource() == exportAll){
		  // Ticking "All tabs" disables every per-tab box and unticking it enables them again;
		  // their own ticks are left alone, so unticking "All tabs" brings back the earlier
		  // choice.
		  boolean action = false;
		  if (!exportAll.isSelected())
		     action = true;
		  for (int i = 0; i < tabs; i ++ )
			  cb[i].setEnabled(action);
	  }
	  
	  if (e.getSource() == fileButton){
		// bring up chooser
	    int returnVal = chooserCSV.showSaveDialog(null);
	    if (returnVal == JFileChooser.APPROVE_OPTION) { 
	    	File outputFile = chooserCSV.getSelectedFile();
	    	String outputFileName = outputFile.getAbsolutePath();
	    	// A name the filter rejects has its extension replaced with .csv.
	    	if (!filterCSV.accept(outputFile)){		// if file not acceptable, add .CSV
	    		// find last . and strip off past that, or if no . then just add .csv
	    		int i = outputFileName.lastIndexOf('.');
	    		// The dot must come after the first character of the last path element, so
	    		// "/home/u/data.txt" becomes "/home/u/data.csv", "/home/u/.hidden" keeps its
	    		// leading dot and becomes "/home/u/.hidden.csv", and a name with no dot (index -1)
	    		// just gets ".csv" added.
	    		if (i > outputFileName.lastIndexOf(File.separatorChar) + 1 &&  i < outputFileName.length()) {
	    			outputFileName = outputFileName.substring(0,i);
	    		} 
	    		// now add .csv
	    		outputFileName = outputFileName.concat(".csv");
	    	}
	    	fileName.setText(outputFileName);
	    	exportFile = outputFileName;
	       }
	  }
  }
  
  // export data to a .CSV file that is comma-delimited
  public void writeData(){
	  
	 // Writing goes ahead only when the file is new or the user answers yes to the overwrite
	 // warning; otherwise nothing is written.
	 File outputFile = new File(exportFile);
	 boolean permission = true;
	 if (outputFile.exists())
      {
        int r = SelsaVan.acceptDialog("File exists and will be overwritten.");
        if (r != JOptionPane.YES_OPTION)
          permission = false;
      }
	 if (permission){
		 BufferedWriter wrBuffer = null;
		 try{
		   FileWriter filewr = new FileWriter(exportFile);
		   wrBuffer = new BufferedWriter(filewr);
		   int linesWritten = 0;		// count lines written
		   BufferedReader rdBuffer = null;
		   try{
		      FileReader filerd = new FileReader(Upt.tempFileName);		// open temporary data file
		      rdBuffer = new BufferedReader(filerd);
		      String s = null;
		      boolean tabSelected = false;
		      // Each counter starts at -1 so that the first tag of its kind gives index 0 into the
		      // matching Upt array.
		      int tab = -1;		// first tab is index0
		      int spins = -1;
		      int params = -1;
		      int checks = -1;
		      int radios = -1;
		      int combos = -1;
		      int ips = -1;
		      int progMin = 0;
		      int progMax = 0;
		      // Reading stops at end of file or at the first line starting with <END>.
		      while (((s = rdBuffer.readLine()) != null) && !s.startsWith("<END>")){		// loop until end of file
		    	// Counters go up on every tag, even in tabs that are not exported, so each one
		    	// stays the index of the item its tag belongs to. "<SPIN" has no closing bracket,
		    	// so any tag that begins with it counts as a spinner.
		    	if (s.startsWith("<SPIN")) spins++;
		    	else if (s.startsWith("<CHECK>")) checks++;
		    	else if (s.startsWith("<RADIO>")) radios++;
		    	else if (s.startsWith("<COMBO>")) combos++;
		    	else if (s.startsWith("<IPADR>")) ips++;
		    	else if (s.startsWith("<PARAM>")) params++;
		    	// The ID line is written no matter which tab is selected, and it ends with the
		    	// shared newline at the bottom of the loop.
		    	if (s.startsWith("<ID>")){
		    		wrBuffer.write(SelsaVan.idText.getText());
		    	}
		    	else if (s.startsWith("<TAB>")){
		    	  tab++;
		    	  // A tab past the known count ends the read; the date footer is still written.
		    	  if (tab >= tabs)
		    		break;		// if tab index > tabs - 1, we are done 
		    	  // A tab is exported when its box is ticked or "All tabs" is set, and only while
		    	  // its pane is enabled.
		    	  if ((cb[tab].isSelected() || exportAll.isSelected()) && Upt.parameterPane.isEnabledAt(tab)){
		    	    tabSelected = true;	
		    	    int bias = Upt.userProgramSelect[tab].dataBias;		// get range and offset
		    	    // The range is shifted by dataBias for getPrintableValue and shifted back for
		    	    // the header. For example, minimum 1, maximum 4 and bias 1 give progMin 0,
		    	    // progMax 3 and the header "Name,,1,2,3,4".
		    	    progMin = Upt.userProgramSelect[tab].minimum - bias;
		    	    progMax = Upt.userProgramSelect[tab].maximum - bias;
		    	    // Ends the previous row, so each tab block begins after a blank line; the
		    	    // header row itself is ended by the newline at 582.
		    	    wrBuffer.newLine();		// formatting
		    	    linesWritten++;
		    	    wrBuffer.write(cb[tab].getText() + ",");	// write legend
		    	    // The header lists program numbers only when the range covers more than one
		    	    // program.
		    	    for (int i = progMin; progMax - progMin > 0 && i <= progMax; i++)
		    	    	wrBuffer.write("," + (i + bias));
		    	  }
		    	  else{
		    		tabSelected = false;
		    		continue;		// unselected tab writes no line
		    	  }
		    	}
		    	else{
		    	  // Item rows start with an empty column and then the legend, so their values line
		    	  // up under the header's program numbers.
		    	  if (tabSelected){
		    	   if (s.startsWith("<CHECK>")){
		    		  if (checks < Upt.checkBoxes){
		    		    wrBuffer.write("," + Upt.userCheckBox[checks].legend.getText());
		    		    for (int i = progMin; i <= progMax; i++)
		    		      wrBuffer.write("," + Upt.userCheckBox[checks].getPrintableValue(i));
		    		  }
		    		}
		    	   
		    	   else if (s.startsWith("<RADIO>")){
		    		  if (radios < Upt.radioButtons){
		    		    wrBuffer.write("," + Upt.userRadioButton[radios].legend.getText());
		    		    for (int i = progMin; i <= progMax; i++)
		    		      wrBuffer.write("," + Upt.userRadioButton[radios].getPrintableValue(i));
		    		  }
		    		}
		    	   
		    	   else if (s.startsWith("<COMBO>")){
		    		  if (combos < Upt.comboBoxes){
		    		    wrBuffer.write("," + Upt.userComboBox[combos].legend.getText());
		    		    for (int i = progMin; i <= progMax; i++)
		    		      wrBuffer.write("," + Upt.userComboBox[combos].getPrintableValue(i));
		    		  }
		    		}
		    	   
		    	   else if (s.startsWith("<IPADR>")){
		    		  if (ips < Upt.ipAddresses){
		    		    wrBuffer.write("," + Upt.userIPAddress[ips].legend.getText());
		    		    for (int i = progMin; i <= progMax; i++)
		    		      wrBuffer.write("," + Upt.userIPAddress[ips].getPrintableValue(i));
		    		  }
		    		}
		    	   
		    	   else if (s.startsWith("<SPIN")){
		    		  if (spins < Upt.spinners){
		    		    // Spinners marked H or R, or whose panel is hidden, are skipped before the
		    		    // newline, so they leave no empty row; parameters follow the same rule
		    		    // below.
		    		    if (Upt.userSpinner[spins].attributes.contains("H") || 
		    		    	Upt.userSpinner[spins].attributes.contains("R") || 
		    		    	!Upt.userSpinner[spins].panel.isVisible())	// ignore hidden items
		    		      continue;
		    		    wrBuffer.write("," + Upt.userSpinner[spins].legend.getText());
		    		    for (int i = progMin; i <= progMax; i++)
		    		      wrBuffer.write("," + Upt.userSpinner[spins].getPrintableValue(i));
		    		  }
		    	    }
		    	    else if (s.startsWith("<PARAM>")){
		    		  if (params < Upt.userParameters){
		    		    if (Upt.userParameter[params].attributes.contains("H") ||
		    		    	Upt.userParameter[params].attributes.contains("R") ||
		    		    	!Upt.userParameter[params].panel.isVisible())	// ignore hidden items
		    		      continue;
		    		    wrBuffer.write("," + Upt.userParameter[params].legend.getText());
		    		    for (int i = progMin; i <= progMax; i++){
		    		      wrBuffer.write("," + Upt.userParameter[params].getPrintableValue(i));
		    		    }    
		    		    }
		    	    }            
		    	   else{
		    		  // A sequence editor block writes its own lines, and the count printFile
		    		  // returns is added to linesWritten.
		    		  if (s.startsWith("<SEQEDIT>") && Upt.seqDeclared)
		    		    linesWritten += Upt.seqEdit.printFile(wrBuffer);
		    		  continue;		// other lines write no line of their own
		    	    }
		    	  }//if tabSelected 	
		    	  else
		    	    continue;		// items of unselected tabs are skipped
		    	}//else		    	
		        // Shared row ending for the ID line, tab headers and written items; only the paths
		        // that reach this line add to linesWritten.
		        wrBuffer.newLine();		// formatting
		        linesWritten++;
		      }//end of reading tempFile loop
		      rdBuffer.close();		// close read buffer
		      wrBuffer.newLine();// formatting
		      linesWritten++;
		   }//if can open temporary file
		   catch (FileNotFoundException fnf){
		     // A missing temporary file is reported, but the output still gets the date footer.
		     JOptionPane.showMessageDialog(new JFrame(), "Cannot open " + Upt.tempFileName, "Error", JOptionPane.ERROR_MESSAGE);
		   }
		   finally{
		     if (rdBuffer != null) rdBuffer.close();
		   }
		   // Each export that gets this far ends with the current date and time as its last line.
		   Date date = new Date();
		   wrBuffer.write(date.toString());		// write out the date and time
		   wrBuffer.newLine();		// formatting
		   linesWritten++;
		   wrBuffer.close();
		   JOptionPane.showMessageDialog(new JFrame(), "Saved " + linesWritten + " lines to file " + exportFile, " ", JOptionPane.INFORMATION_MESSAGE);
		 }//if can open and write output file
		 catch (IOException ioe){
		   // On a write error the writer is closed quietly so the file handle is freed before the
		   // error is shown.
		   try{ if (wrBuffer != null) wrBuffer.close(); } catch (IOException e){}
		   JOptionPane.showMessageDialog(new JFrame(), "Error writing output file." , "Error", JOptionPane.ERROR_MESSAGE);
		 }
	 }//if permitted to write
  }//writeData()
}
