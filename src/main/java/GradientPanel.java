import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

/**
 * A panel painted with a top-to-bottom gradient from the first colour to the second.
 */
public class GradientPanel extends JPanel {

	private Color top;
	private Color bottom;

	/**
	 * The two colours are kept as given and read on every paint.
	 */
	public GradientPanel(Color top, Color bottom) {
		this.top = top;
		this.bottom = bottom;
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		// The gradient ends at the current height, so a resize stretches it to fill the new size.
		g2.setPaint(new GradientPaint(0, 0, top, 0, getHeight(), bottom));
		g2.fillRect(0, 0, getWidth(), getHeight());
	}

}
