/*
 * Keeps a fixed table of 65536 user-variable slots, each with an allocation flag, shared
 * statically by the whole program. allocate and allocateBlock reserve slots for every program,
 * spaced by a program offset, and report problems in dialogs that name the Upt line being read.
 * The other methods test or use slots by index.
 */
package selsavan;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class UserData
{
	final static int MAXDATAS=65536;
	static boolean[] indexAllocated=new boolean[MAXDATAS];
	static UserVar[] var=new UserVar[MAXDATAS];
	
	static void deAllocateAll()
	{
		// Only the flags are cleared; the old UserVar objects remain until allocate replaces them.
		for(int i=0;i<MAXDATAS;i++) indexAllocated[i]=false;
	}

	// declare a variable at specified index for each program, programs separated by offset
	static boolean allocate(int baseIndex, int progs, int offset, int mask)
	{
		// Walks progs slots spaced by offset: baseIndex 0x100, 4 programs and offset 0x40 give
		// 0x100, 0x140, 0x180 and 0x1C0. A negative mask marks new variables as signed, mask 0
		// makes an already-allocated slot an error, and any other mask keeps the existing
		// variable. Slots set before a failure stay allocated.
		int index=baseIndex;
		for(int i=0;i<progs;i++)
		{
			if(index<0 || index>=MAXDATAS)
			{
				JOptionPane.showMessageDialog(new JFrame(), "INDEX out of bounds (line "+Upt.line+")\n"+Upt.lineIn);
				return false;
			}

			if(!indexAllocated[index])
			{
				indexAllocated[index]=true;
				var[index]=new UserVar(offset);
				if(mask<0) var[index].signed=true;
			}
			else 
			{
				if(mask==0)
				{
					JOptionPane.showMessageDialog(new JFrame(),
					"duplicate INDEX in line "+Upt.line+"\n"+Upt.lineIn+"\nindex="+Integer.toString(index,16)+", prog="+i+
					"\nPreviously allocated at line "+var[index].line);
					return false;
				}
			}
			if(offset==0) return true;	// a zero offset allocates a single index only
			index+=offset;
		}
		return true;
	}

	// allocates blockSize consecutive indices, each across all programs
	static boolean allocateBlock(int baseIndex, int progs, int offset, int blockSize)
	{
		int index=baseIndex;
		for(int i=0;i<blockSize;i++)
		{
			// Mask 0 makes any overlap an error; earlier entries of the block remain allocated
			// when a later one fails.
			if(!allocate(index, progs, offset, 0))return false;
			index++;
		}
		return true;
	}

	static boolean isAllocated(int index)
	{
		if(index>=0 && index<MAXDATAS) return indexAllocated[index];
		else return false;
	}

	// shows an error message when the index is out of bounds or not allocated
	static boolean checkAllocated(int index)
	{
		if(index<0 || index >= MAXDATAS)
		{
			JOptionPane.showMessageDialog(new JFrame(), "INDEX out of bounds (line "+Upt.line+")\n"+Upt.lineIn);
			return false;
		}
		else if(!indexAllocated[index])
		{
			JOptionPane.showMessageDialog(new JFrame(), "INDEX not allocated in line "+Upt.line+"\n"+Upt.lineIn+"\nindex="+Integer.toString(index,16));
			return false;
		}
		else return true;
	}

	static boolean isLocal(int index)
	{
		if(index>=0) return var[index].local;
		else return false;
	}

	static void copy(int src, int dest)
	{
		if(isAllocated(src)&&isAllocated(dest))
			var[dest].putData(var[src].getData());
	}

}
