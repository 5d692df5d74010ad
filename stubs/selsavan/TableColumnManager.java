package selsavan;

/*
 * Stand-in for the outside TableColumnManager class that HistoryList uses:
 * a small replacement written from its caller. It takes a column of a JTable
 * out of view by its header value, and puts it back at its first place.
 */

import java.util.HashMap;

import javax.swing.JTable;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class TableColumnManager {
	private JTable table;
	private HashMap<Object, TableColumn> hidden = new HashMap<Object, TableColumn>();

	public TableColumnManager(JTable table) {
		this.table = table;
	}

	public void hideColumn(Object header) {
		TableColumnModel cm = table.getColumnModel();
		for (int i = 0; i < cm.getColumnCount(); i++) {
			TableColumn c = cm.getColumn(i);
			if (c.getHeaderValue().equals(header)) {
				hidden.put(header, c);
				cm.removeColumn(c);
				return;
			}
		}
	}

	public void showColumn(Object header) {
		TableColumn c = hidden.remove(header);
		if (c == null) return;						// in view already
		TableColumnModel cm = table.getColumnModel();
		cm.addColumn(c);
		// back to its first place: after the columns that stood before it
		int place = 0;
		while (place < cm.getColumnCount() - 1 && cm.getColumn(place).getModelIndex() < c.getModelIndex()) place++;
		cm.moveColumn(cm.getColumnCount() - 1, place);
	}
}
