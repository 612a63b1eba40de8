import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.TableCellRenderer;

/**
 * Shows the result column's text wrapped over the row; the row's kind comes from the model's
 * column 3: a failed row in red, a warning row in orange.
 */
public class TableCellTextAreaRenderer extends JTextArea implements TableCellRenderer {

	public TableCellTextAreaRenderer() {
		setLineWrap(true);
		setWrapStyleWord(true);
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		setText(value == null ? "" : value.toString());
		setFont(table.getFont());
		// One component draws every cell, so its foreground is reset first; otherwise a red row
		// would leave later rows red too.
		setForeground(table.getForeground());
		// This unboxes column 3, so a null or non-Integer value there throws instead of rendering.
		style((Integer) table.getModel().getValueAt(row, 3));
		return this;
	}

	protected void style(int kind) {
		if (kind == 1) {
			setForeground(Color.RED);
		} else if (kind == 3) {
			setForeground(new Color(230, 120, 0));
		}
	}

}
