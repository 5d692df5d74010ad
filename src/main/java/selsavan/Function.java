/*
 * Turns one parsed command line into a calculation that can be rerun. The constructor picks the
 * kind from commands[1] and fills parameter slots. run() then computes results and writes them
 * back. Slots are read through getParam and written through putParam. Each slot is either a
 * constant or an index into the shared Upt spinner, user-parameter or current tables, so the
 * calculation works on live values. Nothing runs unless the constructor set active.
 */
package selsavan;

public class Function {
	enum funcType {NULL, ENDPOINT, ETLOAD};
	/**
	 * Stays NULL when commands[1] matches neither keyword, and run() then does nothing.
	 */
	funcType functionType = funcType.NULL;
	
	final static int MAXPARAMS = 24;
	int param[] = new int[MAXPARAMS];
	/**
	 * Count of filled slots; getParam and putParam ignore any index at or above it.
	 */
	int parameters = 0;
	
	/**
	 * Last values computed by run(); they keep their old values whenever a run skips its
	 * calculation.
	 */
	public int result1 = 0;
	public int result2 = 0;
	
	public boolean active = false;
	
	enum paramType {NULL, SPIN_TYPE, PARAM_TYPE, AMPS_TYPE};
	
	paramType type[] = new paramType[MAXPARAMS];

	
	Function (String commands[]) {
		
		// For ENDPOINT, only the exact strings "1", "2" or "3" add a constant mode slot; anything
		// else leaves no slots and the function inactive.
		if (commands[1].equals("ENDPOINT")) {
			functionType = funcType.ENDPOINT;
			if (commands[2].equals("1")) {
				addParameter(1);
			}
			else
			if (commands[2].equals("2")) {
				addParameter(2);
			}
			else
			if (commands[2].equals("3")) {
				addParameter(3);
			}
			if (parameters > 0)
				active = true;
		}
		else
		if (commands[1].equals("ETLOAD")) {
			functionType = funcType.ETLOAD;
			// The four fields are parsed as hexadecimal, so "1A" becomes spinner index 26. A bad
			// field stops parsing with active left false, though slots already added stay.
			try {
			addParameter(Integer.parseInt(commands[2], 16), paramType.SPIN_TYPE);
			addParameter(Integer.parseInt(commands[3], 16), paramType.SPIN_TYPE);
			addParameter(Integer.parseInt(commands[4], 16), paramType.SPIN_TYPE);
			addParameter(Integer.parseInt(commands[5], 16), paramType.SPIN_TYPE);
			active = true;
			}
			catch (NumberFormatException e) {}
		}
	} 
	
	
	
	/**
	 * Appends one slot of the given kind; returns false and stores nothing once all 24 slots are
	 * used.
	 */
	boolean addParameter (int value, paramType kind) {
		if (parameters < MAXPARAMS) {
			param[parameters] = value;
			type[parameters] = kind;
			parameters++;
			return true;
		}
		return false;
		
	}
	
	boolean addParameter (int value) {
		if (parameters < MAXPARAMS) {
			param[parameters] = value;
			type[parameters] = paramType.NULL;
			parameters++;
			return true;
		}
		return false;
	}
	
	/**
	 * Resolves a slot to its current integer: the stored constant for NULL, otherwise the live
	 * value of the Upt entry the slot indexes. An index at or past parameters gives 0.
	 */
	int getParam (int index) {
		if (index < parameters) {
			if (type[index] == paramType.NULL)
				return param[index]; // Just the constant value
			if (type[index] == paramType.SPIN_TYPE)
				return Upt.userSpinner[param[index]].getIntegerValue();
			if (type[index] == paramType.PARAM_TYPE)
				return Upt.userParameter[param[index]].integerValue;
			if (type[index] == paramType.AMPS_TYPE)
				return Upt.currentParam[param[index]].scaledValue;
		}
		return 0;
	}
	
	/**
	 * Writes a result back through the slot's table, and refreshes spinners with update(). NULL
	 * slots are constants, so the call leaves them unchanged, as it does for an index at or past
	 * parameters.
	 */
	void putParam (int index, int value) {
		if (index < parameters) {
			if (type[index] == paramType.SPIN_TYPE) {
				Upt.userSpinner[param[index]].putIntegerValue(value);
				Upt.userSpinner[param[index]].update();
			}
			else
			if (type[index] == paramType.PARAM_TYPE)
				Upt.userParameter[param[index]].loadValue(value);
			else
			if (type[index] == paramType.AMPS_TYPE)
				Upt.currentParam[param[index]].putValue(value);
		}
	}
	
	
	void run () {
		
		if (active) {
			if (functionType == funcType.ETLOAD) {
				// Execute ETLOAD: two chained table lookups shown in info cells
				if (param[4] < Upt.spinners &&
					param[5] < Upt.infos &&
					param[6] < Upt.infos) {
					// First lookup: the spinner's displayed value times stride param[1] plus base
					// param[0]. With display 3, stride 4 and base 100 the address is 112.
					int addr = Upt.userSpinner[param[4]].getDisplayedIntegerValue() * param[1] + param[0];
					if (UserData.isAllocated(addr)) {
						result1 = UserData.var[addr].value;
						Upt.userInfo[param[5]].putVal(result1);
						Upt.userInfo[param[5]].update();
						// Second lookup indexes by the first result: value 5 with param[3]=2 and
						// param[2]=200 reads address 210. It runs only when the first address was
						// allocated.
						addr = result1 * param[3] + param[2];
						if (UserData.isAllocated(addr)) {
							result2 = UserData.var[addr].value;
							Upt.userInfo[param[6]].putVal(result2);
							Upt.userInfo[param[6]].update();
						}
					}
				}
			}
			else
			if (functionType == funcType.ENDPOINT) {
				// Execute ENDPOINT with switchable default parameter ordering
				int p[] = {0,0,0,0,0,0,0,0};
				
				if (param[0] == 1) {
					// Original parameter order
					for (int i=0; i<8; i++)
						p[i] = getParam(i+1);
					// A zero divisor skips both results, so result1 and result2 keep their
					// previous values and nothing is written back.
					int div = p[5] - p[3];
					if (div != 0) {
						// Interpolate over p[4]
						result2 = (((p[4] - p[2]) * (p[7] - p[3])) + (div/2)) / div;
						result2 = result2 + p[2];						// P2Y
						// Interpolate over p[1]
						result1 = (((p[4] - p[2]) * (p[5] - p[1])) + (div/2)) / div;
						result1 = p[4] - result1;						// P1X
						// Write results to input parameters				
						putParam(7,result2);		// P2Y
						putParam(1,result1);		// P1X
					}
				}
				else if (param[0] == 2) {
					// New parameter order
					p[0] = getParam(1);		// P1X
					p[1] = getParam(3);		// N1Y
					p[2] = getParam(4);		// N1X
					p[3] = getParam(6);		// P2Y
					p[4] = getParam(7);		// P2X
					p[5] = getParam(9);		// N2Y
					p[6] = getParam(10);	// N2X
					p[7] = getParam(12);	// P3Y
					// First pass of mode 2 uses slots 1,3,4,6,7,9,10,12 and writes to slots 10 and
					// 1.
					int div = p[5] - p[3];
					if (div != 0) {
						// Interpolate over p[4]
						result2 = (((p[4] - p[2]) * (p[7] - p[3])) + (div/2)) / div;
						result2 = result2 + p[2];
						// Interpolate over p[1]
						result1 = (((p[4] - p[2]) * (p[5] - p[1])) + (div/2)) / div;
						result1 = p[4] - result1;						// P1X
						// Write results to input parameters				
						putParam(10,result2);
						putParam(1,result1);		// P1X
					}
					// Second pass uses slots 2,3,5,6,8,9,11,12 and writes slots 11 and 2. It reads
					// neither slot the first pass wrote, so the passes do not feed each other.
					p[0] = getParam(2);		// P1Y
					p[1] = getParam(3);		// N1Y
					p[2] = getParam(5);		// N1X
					p[3] = getParam(6);		// P2Y
					p[4] = getParam(8);		// P2X
					p[5] = getParam(9);		// N2Y
					p[6] = getParam(11);	// N2X
					p[7] = getParam(12);	// P3Y
					div = p[5] - p[3];
					if (div != 0) {
						// Interpolate over p[4]
						result2 = (((p[4] - p[2]) * (p[7] - p[3])) + (div/2)) / div;
						result2 = result2 + p[2];
						// Interpolate over p[1]
						result1 = (((p[4] - p[2]) * (p[5] - p[1])) + (div/2)) / div;
						result1 = p[4] - result1;
						// Write results to input parameters				
						putParam(11,result2);
						putParam(2,result1);
					}
				}
			}
		}
	}
	
	
	
	

}
