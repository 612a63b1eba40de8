import java.awt.Color;
import java.util.ArrayList;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

public class JTableModelTest extends AbstractTableModel {

	private ArrayList al = new ArrayList();
	private String[] column = new String[] { "", "", "" };

	public JTableModelTest() {
	}

	public JTableModelTest(ArrayList al) {
		this();
		this.setAl(al);
	}

	public ArrayList getAl() {
		return al;
	}

	public void setAl(ArrayList al) {
		this.al = al;
	}

	public Class getColumnClass(int c) {
		// Reads row 0, so a null cell value would throw; an empty list has no row to read.
		return al.isEmpty() ? Object.class : getValueAt(0, c).getClass();
	}

	public int getColumnCount() {

		// Reports three columns, so the color in case 3 is never shown.
		return column.length;
	}

	public int getRowCount() {
		return al.size();
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		Record p = (Record) al.get(rowIndex);

		return getPropertyValueByCol(p, columnIndex);
	}

	public Object getPropertyValueByCol(Record p, int col) {
		switch (col) {
		case 0:

			return p.getIcon();

		case 1:

			return p.getOperate();

		case 2:

			return p.getResult();

		case 3:

			return p.getColor();

		default: return null;
		}
	}

	// add tab view item
	public void addList(final int index, final Record r) {
		// A run adds its rows from its own thread: the list and the table change on the event
		// thread, which paints them, and the run waits for that.
		if (!SwingUtilities.isEventDispatchThread()) {
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						addList(index, r);
					}
				});
			} catch (Exception e) {
			}
			return;
		}
		try {
			// insert at the given index when it is in range, otherwise append
			if (index >= 0 && index <= (al.size() - 1)) {
				al.add(index, r);
				// insert row to tab view
				this.fireTableRowsInserted(index, index);
			} else {
				al.add(r);
				// The notified row is the new last index, e.g. size 5 after add gives row 4.
				this.fireTableRowsInserted(al.size() - 1, al.size() - 1);
			}

		} catch (Exception e) {
		}
	}

	// clear tab view data
	public void removeList() {
		try {
			al.clear();
			this.fireTableDataChanged();
		} catch (Exception e) {
		}
	}
	// set tab view row background color
	public TableCellRenderer getCellRenderer(int row, int column) {  
		  
        DefaultTableCellRenderer render = new DefaultTableCellRenderer();  
        // highlight the first row background  
        if (0 == row) {  
            render.setBackground(Color.LIGHT_GRAY);
        }  
        return render;  
    } 

}
