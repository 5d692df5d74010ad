package selsavan;

class CellHide {
	public int value;        // applies if struct matches this val
	public int control;      // UserData index of controling function
	public int tabNum;
	public int colNum;
	public boolean hide;
	public String attributes = "?";
	
//------- struct CellHide() is a vector of data for each cell hide requirement -------
	CellHide(int controlIndex, int expectedValue ,String attr) {   
		// The rule binds to the last tab added and that tab's last column, so it must be created
		// right after that column.
		tabNum = Upt.parameterPane.getTabCount()-1;  
    colNum = Upt.tab[tabNum].columns - 1;
		control = controlIndex;
		value = expectedValue;
    hide = false;
		attributes = attr;
	}	 
	
}
