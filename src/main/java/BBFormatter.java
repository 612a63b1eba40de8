/*
 * Writes each log record as its bare message plus a newline.
 */
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class BBFormatter extends Formatter {

	@Override
	public String format(LogRecord r) {
		// A null message prints as the text null.
		StringBuilder sb = new StringBuilder(String.valueOf(r.getMessage()));
		sb.append("\n");

		return sb.toString();
	}

}
