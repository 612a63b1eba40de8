import javax.swing.ImageIcon;

/**
 * One row of the diagnosis table: icon, check, result and the row's kind (0 passed, 1 failed,
 * 2 a section heading, 3 a warning).
 */
public class Record {

	private ImageIcon ii;
	private String operate;
	private String result;
	private int color;

	public Record() {
	}

	public Record(ImageIcon ii, String operate, String result, int color) {
		this.ii = ii;
		this.operate = operate;
		this.result = result;
		this.color = color;
	}

	public ImageIcon getIi() {
		return ii;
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
