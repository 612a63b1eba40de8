import java.awt.Font;

/**
 * Shows the check column's text wrapped over the row; a section heading (kind 2) in bold.
 */
public class TableCellTextAreaRenderer2 extends TableCellTextAreaRenderer {

	@Override
	protected void style(int kind) {
		// This override drops the parent's red and orange, so this column only ever turns headings
		// bold.
		if (kind == 2) {
			setFont(getFont().deriveFont(Font.BOLD));
		}
	}

}
