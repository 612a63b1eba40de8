import javax.swing.ImageIcon;

/**
 * One row of the diagnosis table: icon, check, result and the row's kind (0 passed, 1 failed,
 * 2 a section heading, 3 a warning).
 */
public class Record {

	private ImageIcon icon;
	private String operate;
	private String result;
	/**
	 * This holds the row's kind (0 to 3, as listed above), not a colour; the renderers choose
	 * their style from it.
	 */
	private int color;

	public Record() {
	}

	public Record(ImageIcon icon, String operate, String result, int color) {
		this.icon = icon;
		this.operate = operate;
		this.result = result;
		this.color = color;
	}

	public ImageIcon getIcon() {
		return icon;
	}

	public String getOperate() {
		return operate;
	}

	public String getResult() {
		return result;
	}

	public int getColor() {
		return color;
	}

}
