package selsavan;

import java.awt.GridLayout;

import javax.swing.JPanel;

// UserTable builds a grid of text cells for submission to a container

class UserTable
{
	static final int MAXCOLS = 8;
	static final int MAXROWS = 20;

	int totalColumns;
	int column = 0;
	int row = 0;

	JPanel [] table = new JPanel [MAXROWS];
	String [] header = new String [MAXCOLS];
	
	UserTable(int cols, String [] args)

	{
		if (cols <= MAXCOLS)
			totalColumns = cols;
		else
			totalColumns = MAXCOLS;
		int i = 0;
		
		// i is 0 here, so this only checks for at least one column; otherwise headers stay null.
		if (i<totalColumns)
		{
			// a "?" in the first header column means the table has no headers
			if (!"?".equals(args [3+i]))
			{
				for (i=0; i<totalColumns; i++)
				{
					// A "?" after the first column blanks that header in args itself, but the
					// column still gets a cell.
					if ("?".equals(args[3+i]))
						args[3+i] = "";
					header[i] = args[3+i];
				    addItem ((new TextCell (args [3+i], "C", "?")).panel);
				}
			}
			else
			{
				for (i=0; i<totalColumns; i++)
				    header[i] = "";
			}
		}
		
	}
	
	String getHeader()
	{
		return header [column];
	}
	
	void addItem(JPanel p)
	
	{
		
		// Items past MAXROWS full rows are dropped.
		if (row < MAXROWS)
		{
			
		    if (column == 0)
		        table [row] = new JPanel (new GridLayout (0, totalColumns));

		    if (column < totalColumns)
			{
			    table [row].add (p);
			    column++;
			}
		    
		    if (column == totalColumns)
			{
		    	row++;
		    	column = 0;
			}
		}
	}

}
