/*
 * Holds one integer variable with a changed flag. Its masked reads and writes treat the mask's set
 * bits as a bit field shifted down to bit 0.
 */
package selsavan;

class UserVar
{
	private boolean changed = false;
	public boolean signed = false;

	public int value;
	public int size;
	public boolean local;	// local variables are never flagged as changed
	public int line;	// line of instantiation
	public int offset;
	
	UserVar(int varOffset)
	{
		offset = varOffset;
		value = 0;
		size = Upt.varSize;
		local = false;
		line = Upt.line;
	}
	
	void setChanged(boolean c) { if (!local) changed = c; }
	
	boolean isChanged()
	{
		if (!local)
			return changed;
		else
			return false;
	}
	
	int getData() { return value; }
	
	/**
	 * Shifts right until the mask's lowest set bit reaches bit 0. For example, value 0b1011 with
	 * mask 0b1100 gives 0b10.
	 */
	int getData(int mask)
	{
		if (mask == 0)
			return value;
		int v = value & mask;
		while ((mask & 1) == 0)
		{
			mask = mask >> 1;
			v = v >> 1;
		}
		return v;
	}
	
	boolean putData(int val)
	{
		if (val == value) return false;
		value = val; if (!local) changed = true; return true;
	}
	
	/**
	 * The value is shifted left into the mask's position, so the reverse of the example writes
	 * 0b10 as 0b1000.
	 */
	boolean putData(int val, int mask)
	{
		if (mask==0) return putData(val);
		int m = mask;
		while ((m & 1) == 0)
		{ m = m >> 1; val = val << 1; }
		val = val & mask;
		if ((value & mask) != val) // val has been shifted into position
		{ 
			value = value & ~mask;
			value = value | val;
			changed = true;
			return true;
		}
		return false;
	}
}
