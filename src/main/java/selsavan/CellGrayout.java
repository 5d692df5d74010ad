package selsavan;

/**
 * One grayout or hide rule: the controller's value decides whether the affected cell is grayed out
 * or hidden.
 */
class CellGrayout {
	public int value;        // applies if struct matches this val
	public int controler;    // UserData index of controling function
	public int affects;
	public boolean andMode;  // true if to use & mask2 mode
	public int mask;
	public int mask2;
  public boolean hideMode; // if true, use hide, not grayout
	
//------- struct CellGrayout() is a vector of data for each grayout requirement -------
	CellGrayout(int affectsIndex, int controlIndex, int value, String attr ,int maskValue, int mask2Value, boolean hide) {
		affects = affectsIndex;
		controler = controlIndex;
		this.value = value;
		mask = maskValue;
    mask2 = mask2Value;
    // Any attribute string that starts with "&" turns on andMode.
    if (attr.startsWith("&")) andMode = true;
		else andMode = false;
    hideMode = hide;
	}	 
	
	
}
