package selsavan;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedWriter;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class Sequencer implements ActionListener,ItemListener,ChangeListener {

// instance variables
    int                             baseIndex;                  // index for var array giving start of data
    int                             recordSize;                 // total varibales in each sequence record
    int                             maxRecords = 1000;           // total sequence elements in array
    int                             records = 0;                // actual number of records in file
    static final int                MAXVARTYPES = 20;
    int                             varTypes = 0;
    seqVarType[]                    type = new seqVarType[MAXVARTYPES];
    static final int                MAXOPCODES = 50;
    int                             opCodes = 0;
    seqOpCode[]                     opCode = new seqOpCode[MAXOPCODES];

// GUI parts
    JList                           seqList;                    // list of records to display
    DefaultListModel                listModel = new DefaultListModel();
    static final String             fileEmpty = "File empty";
    
// Grayout info
    int                             scope = 0;                   // scope needed for access

// GUI components for display and control - arrays sized later
    JButton                         appendButton,insertButton,deleteButton;   // edit file buttons
    JComboBox                       opCodeCB = new JComboBox() ;    // combo box for selecting a new opcode for a record
    JSpinner[]                      varSP;                      // spinner boxes for variables
    SpinnerNumberModel[]            model;
    JLabel[]                        varSPLabel;
    JPanel                          panel = new JPanel();       // panel holding all sequencer controls
    JTextArea                       seqEditArea;                // textarea edit pane
    JScrollPane                     seqScroll;

/*----------------------------------------------------------------------------
 * constructor
 *
 * assumed that must establish correct sub-class parameters
 *--------------------------------------------------------------------------*/
    Sequencer (int baseIndx, int recSize, int maxRecs) {


        baseIndex = baseIndx;
        recordSize = recSize;

        // allocate space for spinners
        varSP = new JSpinner[recordSize-1];
        varSPLabel = new JLabel[recordSize-1];
        model = new SpinnerNumberModel[recordSize-1];


        // maxRecs can only lower the default of 1000, never raise it.
        if (maxRecs < maxRecords) {
            maxRecords = maxRecs;    // so doen't write past end of File-
        }

        appendButton = new JButton("Append");
        appendButton.addActionListener(this);
        insertButton = new JButton("Insert");
        insertButton.addActionListener(this);
        deleteButton = new JButton("Delete");
        deleteButton.addActionListener(this);

        appendButton.setBorder(BorderFactory.createRaisedBevelBorder());
        insertButton.setBorder(BorderFactory.createRaisedBevelBorder());
        deleteButton.setBorder(BorderFactory.createRaisedBevelBorder());

        opCodeCB = new JComboBox();
        opCodeCB.setPreferredSize(new Dimension(240,20));
        opCodeCB.setMaximumSize(new Dimension(240,20));
        opCodeCB.setMinimumSize(new Dimension(240,20));
        opCodeCB.setBackground(Color.white);
        opCodeCB.addItemListener(this);
        opCodeCB.setVisible(true);
        opCodeCB.setFont(SelsaVan.fontS);




        // set up record edit buttons - append, insert, delete
        JToolBar seqbar = new JToolBar();
        seqbar.setFloatable(false);
        seqbar.addSeparator();
        seqbar.add(appendButton);
        seqbar.addSeparator();
        seqbar.add(insertButton);
        seqbar.addSeparator();
        seqbar.add(deleteButton);

        // set up TAB text edit panel
        seqEditArea = new JTextArea();
        seqEditArea.setBorder(BorderFactory.createRaisedBevelBorder());

        // set up panel for amount to adjust text record items
        JPanel seqEditPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        seqEditPanel.add (seqEditArea);

        // clear sequence editor spin box arrays and define them
        Character rep = 'x';
        // loop for number of variables in a sequence record

        for (int i = 0 ; i < recordSize - 1 ; i++) {

            varSPLabel[i] = new JLabel();
            // Labels run x, y, z and on by position, matching the placeholders from
            // getOpCodeString.
            varSPLabel[i].setText(rep.toString()+"=");
            varSPLabel[i].setVisible(false);

            // allocate space for spinner model and spinner
            model[i] = new SpinnerNumberModel();
            varSP[i] = new JSpinner(model[i]);
            varSP[i].setPreferredSize(new Dimension(60,20));
            varSP[i].setMaximumSize(new Dimension(60,20));
            varSP[i].setMinimumSize(new Dimension(60,20));
            varSP[i].setVisible(false);

            varSP[i].addChangeListener(this);
            seqEditPanel.add(varSPLabel[i]);
            seqEditPanel.add(varSP[i]);
            rep++;
        }

        // set up panel for opcode selection and variable spinners
        JPanel seqSubPanel2 = new JPanel(new GridLayout(0,1));
        seqSubPanel2.add(opCodeCB);
        seqSubPanel2.add(seqEditPanel);

        // set up list to display text records
        seqList = new JList(listModel);
        seqList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        seqList.setVisibleRowCount(30);
        seqListListener listener = new seqListListener ();
        seqList.addListSelectionListener(listener);
        seqScroll = new JScrollPane(seqList);
        seqScroll.setBorder (BorderFactory.createLoweredBevelBorder());
        seqScroll.setMaximumSize(new Dimension(300,350));
        seqScroll.setPreferredSize(new Dimension(300,350));

        // set up panel to be used for displaying all controls and information
        JPanel seqSubPanel = new JPanel(new BorderLayout());
        seqSubPanel.add(seqSubPanel2, BorderLayout.NORTH);
        seqSubPanel.add (seqScroll, BorderLayout.CENTER);

        panel.setLayout(new BorderLayout());
        panel.add(seqbar, BorderLayout.NORTH);
        panel.add(seqSubPanel, BorderLayout.CENTER);

    }

/*------------------------------------------------------------------
 * clearList
 *-----------------------------------------------------------------*/
    void clearList () {
        listModel.removeAllElements();
        // records tracks the list length, which is saved to the var array only by addRecord and
        // saveRecordCount.
        records = 0;
    }

/*------------------------------------------------------------------
 * addToList
 *-----------------------------------------------------------------*/
    void addToList (String s) {
        listModel.addElement(s);
        records++;
    }

/*-----------------------------------------------------------------------------
 * dispose and initialize things
 *---------------------------------------------------------------------------*/
    void dispose() {
        clearList();
        records = 0;
        // Counts reset so the next definitions overwrite the arrays from index 0.
        opCodes = 0;
        varTypes = 0;

    }

/*-----------------------------------------------------------------------------
 * varType allows specific in-system definitions of the type of variable
 * can be used with an opCode definition to specify how opcode args are used
 * expects to receive minimum and maximum values.
 *---------------------------------------------------------------------------*/
    void newVarType (int min, int max) {
        // At most MAXVARTYPES (20) types fit between dispose calls; call order gives the index
        // that op-code definitions use in varType.
        type[varTypes] = new seqVarType (min, max);
        varTypes++;
    }

/*-----------------------------------------------------------------------------
 * if receive float values specify min, max and increment
 *---------------------------------------------------------------------------*/
     void newVarType (float min, float max, float inc) {
        // Float types keep their own increment, which scales the stored integer for display.
        type[varTypes] = new seqVarType (min, max, inc);
        varTypes++;
    }

/*-----------------------------------------------------------------------------
 * opCode define a specific operation of the sequencer
 * allows specific in-system definitions of the opCodes for a record in the sequence list
 * expects: array of strings followed by 0,1,2,..,n varType indexes to that array
 * calling order determines the opCode that is created.
 *---------------------------------------------------------------------------*/
    void newOpCode (String []args, int fieldCount) {
        // At most MAXOPCODES (50) fit; call order gives the op-code number stored in slot 0 of a
        // record.
        opCode[opCodes] = new seqOpCode (args, fieldCount);
        opCodes++;
    }

/*-----------------------------------------------------------------------------
 * decodes the input vector so file can be displayed in the text list
 *
 * the number of records in the file is at baseIndex+1 of the var array
 * the first record starts at location baseIndex+recordSize and goes up
 *
 * repeatedly add text strings to listModel, which is the jlist backing
 *---------------------------------------------------------------------------*/
    void decode () {

        // find out how many records there are
        int recs = UserData.var[baseIndex+1].value;
        // Records are numbered from 1 and the last usable one is maxRecords-1, so a larger stored
        // count is cut back before reading.
        if (recs >= maxRecords) {
            recs = maxRecords - 1;    // then don't write past end of File
        }
        clearList();

        if (recs > 0) {

        // address of the first record
        int addr = recordSize + baseIndex;

        // convert all records to text
            for (int i=1 ; i <= recs; i++) {
                String s = decodeRecordAt (addr);
                addToList(s);
                addr += recordSize;     // point to record
            }
        }

    }

/*-----------------------------------------------------------------------------
 * decodes the record at addr into text for display in the list
 *---------------------------------------------------------------------------*/
    String decodeRecordAt (int addr) {
        String s = null;

        int op = UserData.var[addr].value;
        // An unknown op-code becomes a text line instead of being read with some other op-code's
        // layout.
        if (op < opCodes) {
            // valid op code, convert vars with decoding if the var types are valid
            int f = opCode[op].fields;
            for (int i=0 ; i < f ; i++) {
                if (i == 0) {
                    s = opCode[op].text[i];
                } else {
                    s = s.concat(opCode[op].text[i]);
                }

                // variable follows if not -1, so concat as appropriate
                int vt = opCode[op].varType[i];
                if (vt >= 0) {
                        // The variable after text field i sits at addr+i+1, past the op-code slot;
                        // its type turns the raw integer into display text.
                        s = s.concat(type[vt].getAsText(UserData.var[addr+i+1].getData()));
                }

            }

        // case when invalid opCode
        } else {
            s = "Unknown Op-code:"+op;
        }
        return s;
    }


/*-----------------------------------------------------------------------------
 * fills the opcode combo box with text labels and clears the selection
 *---------------------------------------------------------------------------*/
    void buildOpCodeList () {

        // Items are appended to whatever the box already holds, in op-code order, so on a first
        // build the combo index equals the op-code number.
        for (int i=0 ; i < opCodes ; i++) 
        {
            opCodeCB.addItem(getOpCodeString(i));
        }
        // Nothing is selected, so no record changes until the user picks an op-code.
        opCodeCB.setSelectedIndex(-1);

    }

/*-----------------------------------------------------------------------------
 * builds the text label of an opcode with placeholders for its variables
 *---------------------------------------------------------------------------*/
    String getOpCodeString (int op) {
        String s = null;
        if (op < opCodes) {
            // valid op code, show each variable as (x), (y), ...
            int f = opCode[op].fields;
            Character rep = 'x';
           for (int i=0 ; i < f ; i++) {
                if (i == 0)
                    s = opCode[op].text[i];
                else
                    s = s.concat(opCode[op].text[i]);

                int vt = opCode[op].varType[i];
                if (vt >= 0)
                    s = s.concat("("+rep.toString()+")");
                // rep advances for every field, not just typed ones, so a placeholder letter
                // matches the spinner label at the same position.
                rep++;
           }
        } else {
            s = "Unknown Op-code:"+op;
        }
        return s;
    }


/*---------------------------------------------------------------------------
 *  getAddress
 *
 * builds the index into the var array for the given record number
 *---------------------------------------------------------------------------*/
    int getAddress (int recnum) {
        // recnum counts from 1; recnum 0 addresses the header holding the count. With baseIndex
        // 100 and recordSize 5, record 3 starts at 115.
        return (baseIndex + recnum*recordSize);
    }

/*---------------------------------------------------------------------------
 *  initializes all variables to reasonable defaults
 *
 *---------------------------------------------------------------------------*/
    void initRecordAt (int op, int addr) {
        int i;
        // Slot 0 takes the op-code, slots 1 to recordSize-1 the variables.
        UserData.var[addr].putData(op);
        for (i = 1 ; i < recordSize ; i++) {

            int min = 0;

            // Variable i of the record uses field i-1 of the op-code, since slot 0 is the op-code
            // itself.
            int vt = opCode[op].varType[i - 1];
            if (vt >= 0)
                min = type[vt].minimum;

            UserData.var[addr+i].putData(min);   // put the data
        }

    }

/*---------------------------------------------------------------------------
 *  counts one more record and saves the record count
 *
 *---------------------------------------------------------------------------*/
    void addRecord () {
        records++;
        UserData.var[baseIndex+1].putData(records);
    }

/*---------------------------------------------------------------------------
 *  saves record coount
 *
 *---------------------------------------------------------------------------*/
    void saveRecordCount () {
        UserData.var[baseIndex+1].putData(records);
    }

/*---------------------------------------------------------------------------
 *  set Grayout
 *
 *
 *---------------------------------------------------------------------------*/
    void setGrayout () {
        // Lower scope numbers grant more access: controls are enabled when the user's scope is at
        // or below this sequencer's. The spinners are left as they are.
        if (SelsaVan.users.scope <= scope) {
            appendButton.setEnabled(true);
            insertButton.setEnabled(true);
            deleteButton.setEnabled(true);
            opCodeCB.setEnabled(true);
        } else {
            appendButton.setEnabled(false);
            insertButton.setEnabled(false);
            deleteButton.setEnabled(false);
            opCodeCB.setEnabled(false);
        }
    }
     

//------------------------------------------------------------------------------
// listener classes
//------------------------------------------------------------------------------

/*---------------------------------------------------------------------------
    listener class for list
 *---------------------------------------------------------------------------*/
    private class seqListListener implements ListSelectionListener {

        public void valueChanged(ListSelectionEvent event) {
            // Intermediate events while the selection is still moving are ignored.
            if (event.getValueIsAdjusting() == false) {

        // list selection changed - is it valid?
                int i = seqList.getSelectedIndex();
                // -1 means no selection, and then nothing changes.
                if (i>=0) {
                    // list element selection is valid
                    int addr = recordSize + baseIndex;


                    // get the operation code and set the combo box
                    addr += recordSize*i;
                    int op = UserData.var[addr].getData();

                    // Clearing first means itemStateChanged still runs when this record has the
                    // same op-code as the last one, so the spinners get rebuilt with this record's
                    // values.
                    opCodeCB.setSelectedIndex(-1);    // the same op-code gives no item event
                    // A stored op-code outside the combo box range leaves it unselected instead of
                    // throwing.
                    if (op >= 0 && op < opCodeCB.getItemCount()) opCodeCB.setSelectedIndex(op);
                    
                    opCodeCB.setVisible(true);

                }
            }
        }
    }


/*---------------------------------------------------------------------------
 * Item selection in opCode combo box was made - change opcode if needed and
 * adjust the spinboxes. Dont allow edit of var that are out of range
 *---------------------------------------------------------------------------*/
    public void itemStateChanged(ItemEvent e) {
        Object source = e.getSource();

        // activate only if index of list is valid
        if (source == opCodeCB) {
            int op = opCodeCB.getSelectedIndex();
            if (op >=0) {


                // the record is initialized only when it changes to a new opcode
                int addr = recordSize + baseIndex;
                

                // address of the selected record
                int i;
                i = seqList.getSelectedIndex();
                // Without a selected record there is nothing to edit, so op-code picks are
                // ignored.
                if (i >= 0) {

                    addr += recordSize*i;

                    // if changed, re-init the record
                    int oldop = UserData.var[addr].getData();
                    // Only a changed op-code resets the record, so picking the current one again
                    // keeps its values.
                    if (op != oldop) {
                        // Variables of the new op-code start at their type minimum, or 0 when the
                        // field has no type.
                        initRecordAt(op, addr);
                        listModel.setElementAt(decodeRecordAt(addr),i);
                    }

                    // enable the appropriate spin boxes based on items actual type - other wose set disabled
                    for (int f2 = 0 ; f2 < recordSize-1 ; f2++) {
                        int vt = opCode[op].varType[f2];
                        if ( vt >= 0) {

                            // retrieve variable contents
                            int val = UserData.var[addr+f2+1].getData();

                            // var spinner icon have differnt presentation based on data type
                            if (type[vt].floatType) {
                                Float v;
                                // The var array holds a whole number of increments; stored 25 with
                                // increment 0.1 shows as 2.5.
                                v = val*type[vt].increment;
                                Float fmin  = type[vt].minimumF;
                                Float fmax = type[vt].maximumF;
                                // The clamp is required because SpinnerNumberModel throws
                                // IllegalArgumentException when the value lies outside
                                // minimum..maximum.
                                if (v < fmin) {
                                    v = fmin;
                                }
                                if (v > fmax) {
                                    v = fmax;
                                }
                                model[f2] = new SpinnerNumberModel (v.floatValue(),fmin.floatValue(),fmax.floatValue(), type[vt].increment);
                            } else {
                                int min = type[vt].minimum;
                                int max = type[vt].maximum;
                                // Same clamp for integer types.
                                if (val < min) {
                                    val = min;
                                }
                                if (val > max) {
                                    val = max;
                                }
                                model[f2] = new SpinnerNumberModel (val,min,max, type[vt].increment);
                            }

                            // now load up the model and use it on the speinner
                            varSP[f2].setModel(model[f2]);
                            varSP[f2].setVisible(true);
                            varSPLabel[f2].setVisible(true);
                        } else {
                            varSP[f2].setVisible(false);
                            varSPLabel[f2].setVisible(false);
                        }
                    }
                }
            }
        }
    }

/*---------------------------------------------------------------------------
    Implement action listeners for this class
 *---------------------------------------------------------------------------*/
    public void actionPerformed(ActionEvent e) {
        int index;

        index = seqList.getSelectedIndex();

        // append to end of file
        if (e.getSource() == appendButton) {
            // Capacity is maxRecords-1 records, matching the clamp in decode and printFile.
            if (records < (maxRecords-1) ) {
                // The placeholder text stays until the record is decoded again by an op-code or
                // spinner change.
                listModel.addElement("New line");

                records++;
                saveRecordCount();
                // records is bumped first so getAddress lands on the slot after the old last
                // record. With baseIndex 100 and recordSize 5, records going from 2 to 3 puts the
                // new record at 115.
                initRecordAt(0,getAddress(records));
                seqList.setSelectedIndex(listModel.getSize()-1);
                seqList.ensureIndexIsVisible(listModel.getSize()-1);

            } else {
                JOptionPane.showMessageDialog(new JFrame(), "Cannot append, file is full");
            }
        }

        // insert at current selected location
        if (e.getSource() == insertButton) {
            if (records < (maxRecords-1) ) {
                // With nothing selected, the new record goes in front of the first one.
                if (index==-1){index = 0;}
                if (index>=0) {

                // shift trailing entries to end by one record size - use recordsize to offset move
                    int i;
                    // List index i is record i+1 in the var array, because record 0's slot holds
                    // the header with the count at baseIndex+1.
                    int startAddr = getAddress(index+1);
                    int endAddr = getAddress(records)+recordSize-1;

                    // Copy from the top address down, because each word moves up by recordSize
                    // into slots still holding unmoved data. With an empty file the range is empty
                    // and nothing moves.
                    for(i = endAddr ; i>= startAddr ; i--) {

                         UserData.var[i+recordSize].putData(UserData.var[i].getData());
                    }

                // init the about-to-be replaced record to zero - ready for edit
                    initRecordAt(0,getAddress(index+1));

                    records++;
                    saveRecordCount();

                // add to list at that index
                    listModel.insertElementAt("New line",index);
                    seqList.setSelectedIndex(index);
                    seqList.ensureIndexIsVisible(index);

                }
            } else {
                JOptionPane.showMessageDialog(new JFrame(), "cannot insert, file is full");
            }
        }

        //delete current selected location
        if (e.getSource() == deleteButton) {
            if (index>=0) {

                // shift trailing entries to down by one record size - use recordsize to offset move
                int i;
                int startAddr = getAddress(index+2);
                int endAddr = getAddress(records)+recordSize-1;
                // Copy upward here, so each slot is read before the move of a later word
                // overwrites it.
                for(i = startAddr ; i<= endAddr ; i++) {
                    UserData.var[i-recordSize].putData(UserData.var[i].getData());
                }

                // init the now unused last record
                initRecordAt(0,getAddress(records));

                listModel.removeElementAt(index);
                records--;
                saveRecordCount();
                // Deleting the last entry moves the selection to the one before it.
                if (index==listModel.getSize()) {
                    index--;
                }
                seqList.setSelectedIndex(index);
                seqList.ensureIndexIsVisible(index);
            }

        }
    }

/*---------------------------------------------------------------------------
 *  set spinner value
 *
 *
 *----------------------------------------------------------------------------*/
    public void stateChanged(ChangeEvent e){

        Object source = e.getSource();
        // check all spin boxes if one is changed, get its value
        for (int i=0 ; i<(recordSize-1) ; i++) {
            if (source == varSP[i] ) {
                // value changed of spinner varSP[i]

                // set UserData array to new value for the spinner that changed
                int index = seqList.getSelectedIndex();
                int addr = recordSize + baseIndex;
                // address of the selected record
                addr += recordSize*index;
                int op = UserData.var[addr].getData();
                // The spinner index is the field index of the record's op-code, so that field's
                // var type decides the conversion.
                int vt = opCode[op].varType[i];
                int j;
                if(type[vt].floatType) {
                    Float k;
                    k = model[i].getNumber().floatValue();
                    j = type[vt].multiplier;
                    // With multiplier 10 and increment 0.1, a spinner value of 2.5 gives 25.1,
                    // stored as 25 because intValue truncates.
                    Float f = k*j + type[vt].increment;
                    j = f.intValue();
                } else {
                    j = model[i].getNumber().intValue();
                }

                // add 1 to i index for variable too to deal with opcode
                UserData.var[addr+i+1].putData(j);

                // use the list model to set text for that record
                listModel.setElementAt(decodeRecordAt(addr),seqList.getSelectedIndex());

            }
        }


    }

/*-----------------------------------------------------------------------------
 * printfile
 *---------------------------------------------------------------------------*/

    int printFile(BufferedWriter wrBuffer) {

        int linesWritten = 0;

        // find out how many records there are
        int recs = UserData.var[baseIndex+1].value;
        if (recs >= maxRecords) {
            recs = maxRecords - 1;    // then don't write past end of File
        }
        try {
            if (recs > 0) {

            int addr = recordSize + baseIndex;

                for (int i=1 ; i <= recs; i++) {
                    // Each record is written as one line with a leading comma.
                    wrBuffer.write(","+decodeRecordAt(addr));
                    wrBuffer.newLine();
                    linesWritten++;
                    addr += recordSize;     // point to next record
                }
            } else {
                // An empty file still writes one line, and it is counted.
                wrBuffer.write(",No file found.");
                wrBuffer.newLine();
                linesWritten++;
            }
        } catch (IOException e) {
            // On a write failure, the number of lines written so far is returned.
            return linesWritten;
        }
        return linesWritten;
    }

}
