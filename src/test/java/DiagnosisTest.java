/*
 * Drives the diagnosis window end to end: each test writes a key-value state file, builds the
 * window (which starts a run), waits until the static start button is enabled again, then reads
 * the table model's Record rows as "kind check = result" strings and compares them with texts from
 * the ResourceManager bundle. Where a run shows a dialog, the test finds the showing JDialog and
 * sets its JOptionPane value. The test marked Order 1 runs before the others. After each test the
 * window is disposed and its log file handler is detached and closed.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.watchdata.java.swing.i18n.tool.ResourceManager;

/**
 * Runs the real diagnosis window against the stand-ins in stubs/: Surefire points usbkey.lib.dir
 * at stubs/lib and USBKEY_STATE at the state file that each test writes.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class DiagnosisTest {

	/**
	 * Read once when the class loads; if USBKEY_STATE is unset, getenv gives null and Paths.get
	 * throws, so the variable is required.
	 */
	private static final Path STATE = Paths.get(System.getenv("USBKEY_STATE"));

	/**
	 * Every check in its passing setting; tests derive failing states with String.replace on one
	 * key, e.g. "service=1" to "service=0", which works because each key appears once.
	 */
	private static final String HEALTHY = "service=1\nmodule=1\ntokens=1\natr=3B00\nsn=SN42\ncsp=Test CSP\n"
			+ "auth=3F01\nlocked=0\nmodified=1\nstructure=1\n";

	private final ResourceManager rm = ResourceManager.getInstance();

	private ProxKeyTokenDiagnose window;

	@AfterEach
	void close() {
		// Null before the first open, so closing is a no-op for a test that never opened a window.
		if (window != null) {
			window.dispose();
			// Detaches the file handler from the logger before closing it, so it no longer
			// receives records once this window is gone.
			window.logger.removeHandler(window.fh);
			window.fh.close();
		}
	}

	/** Writes the state file and opens the window, which starts its first run. */
	private void open(String state) throws Exception {
		// A test may open several windows in turn, so the previous one is closed first.
		close();
		// Written before construction because the window starts its first run at once and reads
		// the state then.
		Files.writeString(STATE, state);
		window = new ProxKeyTokenDiagnose();
	}

	/** Opens the window and waits until its first run has ended. */
	private void run(String state) throws Exception {
		open(state);
		awaitEnd();
	}

	private void awaitEnd() throws InterruptedException {
		// A disabled button marks a run in progress; this polls 300 times at 50 ms, about 15
		// seconds, before failing.
		for (int i = 0; i < 300 && !ProxKeyTokenDiagnose.startButton.isEnabled(); i++) {
			Thread.sleep(50);
		}
		assertTrue(ProxKeyTokenDiagnose.startButton.isEnabled(), "the run did not end");
	}

	/** The table's rows as "kind check = result". */
	private List<String> rows() {
		List<String> rows = new ArrayList<>();
		// getAl gives an untyped list, hence the cast to Record.
		for (Object o : window.dataModel.getAl()) {
			Record r = (Record) o;
			rows.add(r.getColor() + " " + r.getOperate() + " = " + r.getResult());
		}
		return rows;
	}

	private void assertRow(int kind, String check, String result) {
		// The check is a bundle key; the result is compared verbatim. Kinds follow Record: 0
		// passed, 1 failed, 2 heading, 3 warning.
		String row = kind + " " + rm.getString(check) + " = " + result;
		assertTrue(rows().contains(row), () -> row + " not in " + rows());
	}

	private void assertVerdict(boolean passed) {
		// A passed run shows lab4.tip3 in green, a failed one lab4.tip2 in red.
		assertEquals(rm.getString(passed ? "lab4.tip3" : "lab4.tip2"), ProxKeyTokenDiagnose.statusLabel.getText());
		assertEquals(passed ? Color.GREEN : Color.RED, ProxKeyTokenDiagnose.statusLabel.getForeground());
	}

	private String state() throws Exception {
		return Files.readString(STATE);
	}

	/**
	 * Answers the dialog that the run shows with the given option. The dialog clears its value
	 * once its being shown is handled, so the answer waits for that and is given again while the
	 * dialog stays open.
	 */
	private void answer(int option) throws Exception {
		// Polls every 50 ms, up to 200 times (10 seconds); if several dialogs show, the last in
		// the window list is taken.
		JDialog dialog = null;
		for (int i = 0; i < 200 && dialog == null; i++) {
			Thread.sleep(50);
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					dialog = (JDialog) w;
				}
			}
		}
		assertNotNull(dialog, "no dialog");
		// Relies on the JOptionPane being the content pane's first component.
		JOptionPane pane = (JOptionPane) dialog.getContentPane().getComponent(0);
		// Gives the dialog time to finish handling its being shown, which clears the value.
		Thread.sleep(300);
		// Retries up to 50 times, 100 ms apart, until the dialog is no longer showing.
		for (int i = 0; i < 50 && dialog.isShowing(); i++) {
			SwingUtilities.invokeAndWait(() -> {
				// Resetting first makes the next setValue a real change, so its property change
				// fires even if the same option was set already.
				pane.setValue(JOptionPane.UNINITIALIZED_VALUE);
				pane.setValue(option);
			});
			Thread.sleep(100);
		}
	}

	@Test
	void healthySetUpPassesEveryCheck() throws Exception {
		run(HEALTHY);
		assertRow(0, "sysinf.Type", System.getProperty("os.name"));
		assertRow(0, "sysinf.Kernel", System.getProperty("os.version"));
		assertRow(0, "sysinf.Long", System.getProperty("sun.arch.data.model"));
		assertRow(0, "JVM.Version", System.getProperty("java.version"));
		assertRow(0, "JVM.JavaHome", System.getProperty("java.home"));
		assertRow(0, "JVM.p11ModuleOK", rm.getString("warning.OK"));
		assertRow(0, "P11.path", System.getProperty("usbkey.lib.dir") + "/libwdpkcs_SignatureP11.so");
		assertRow(0, "ModuleStatus.main", rm.getString("warning.OK"));
		assertRow(0, "smartcardservstate.main", rm.getString("smartcardservstate.result4"));
		assertRow(0, "Integrity.result", rm.getString("warning.OK"));
		assertRow(0, "TokenStatus.BBTokenInserted", "1");
		assertRow(0, "BBTokenConnection.main", rm.getString("warning.Successfully"));
		assertRow(0, "BBTokenATR.main", "3B00");
		assertRow(0, "SerialNumber.main", "SN42");
		assertRow(0, "BBTokenAuth01.main", rm.getString("warning.OK"));
		assertRow(0, "UserPINStatus.main", rm.getString("UserPINStatus.unlocked"));
		assertRow(0, "UserPINModified.main", rm.getString("UserPINModified.Modified"));
		assertRow(0, "CSP.main", "Test CSP");
		assertRow(0, "FileStructure.main", rm.getString("warning.OK"));
		assertRow(0, "BBTokenDisConnection.main", rm.getString("warning.Successfully"));
		assertFalse(rows().stream().anyMatch(r -> r.startsWith("1 ") || r.startsWith("3 ")), rows()::toString);
		assertVerdict(true);
	}

	@Test
	void stoppedServiceIsRepairedAndFailsTheRun() throws Exception {
		// The stopped service is restarted (state shows service=1 again), yet the run still ends
		// as failed.
		run(HEALTHY.replace("service=1", "service=0"));
		assertRow(3, "smartcardservstate.main", rm.getString("smartcardservstate.result1"));
		assertRow(0, "Repairresult.main", rm.getString("smartcardservstate.result2"));
		assertTrue(state().contains("service=1\n"));
		assertVerdict(false);
	}

	@Test
	void unregisteredModuleIsRegistered() throws Exception {
		run(HEALTHY.replace("module=1", "module=0"));
		assertRow(3, "ModuleStatus.main", rm.getString("ModuleStatus.result"));
		assertRow(0, "Repairresult.main", rm.getString("Repairresult.OK"));
		assertTrue(state().contains("module=1\n"));
	}

	/** First, before any run of this JVM has loaded the module, which then stays loaded. */
	@Test
	@Order(1)
	void missingModuleFileFailsItsChecksAndIsNamed() throws Exception {
		// The module file is moved aside and restored in the finally block so later tests find it.
		Path module = Paths.get(System.getProperty("usbkey.lib.dir"), "libwdpkcs_SignatureP11.so");
		Path aside = module.resolveSibling("aside.so");
		Files.move(module, aside);
		try {
			run(HEALTHY);
		} finally {
			Files.move(aside, module);
		}
		assertRow(1, "JVM.p11ModuleOK", rm.getString("JVM.p11ModuleFailed"));
		assertRow(1, "P11.path", rm.getString("ModuleStatus.result2"));
		// The warning text is the missing count, here 1, followed by the missing file's name.
		assertRow(3, "Integrity.result", rm.getString("Integrity.MissingNumber") + 1
				+ rm.getString("Integrity.MissingName") + "libwdpkcs_SignatureP11.so");
		assertVerdict(false);
	}

	@Test
	void tokenProblemsShowAsFailuresAndWarnings() throws Exception {
		run(HEALTHY.replace("tokens=1", "tokens=0"));
		assertRow(1, "BBTokenConnection.main", rm.getString("BBTokenConnection.BBTokenState"));
		// With no token, every later token check is a warning carrying err.Devconnect.
		for (String check : new String[] { "BBTokenATR.main", "SerialNumber.main", "BBTokenAuth01.main",
				"UserPINStatus.main", "CSP.main", "BBTokenfilestructure.main" }) {
			assertRow(3, check, rm.getString("err.Devconnect"));
		}
		assertVerdict(false);

		// A second window in the same test; open closes the first.
		run(HEALTHY.replace("locked=0", "locked=1").replace("modified=1", "modified=0"));
		assertRow(3, "UserPINStatus.main", rm.getString("UserPINStatus.locked"));
		assertRow(3, "UserPINModified.main", rm.getString("UserPINModified.UnModified"));
	}

	@Test
	void tokenThatNeedsInitialisationIsOfferedIt() throws Exception {
		// open rather than run, since waiting for the end would hang while the dialog waits for an
		// answer.
		open(HEALTHY.replace("auth=3F01", "auth=3F00"));
		// Declining leaves the state at auth=3F00.
		answer(JOptionPane.NO_OPTION);
		awaitEnd();
		assertRow(3, "BBTokenAuth00.main", rm.getString("BBTokenAuth00.Cancel"));
		assertRow(3, "BBTokenfilestructure.main", rm.getString("err.getconfig"));
		assertTrue(state().contains("auth=3F00\n"));

		// doClick on the event thread starts a second run; answering yes and then OK moves the
		// state to auth=3F01, but the verdict still fails.
		SwingUtilities.invokeAndWait(ProxKeyTokenDiagnose.startButton::doClick);
		answer(JOptionPane.YES_OPTION);
		answer(JOptionPane.OK_OPTION);
		awaitEnd();
		assertTrue(state().contains("auth=3F01\n"));
		assertRow(0, "FileStructure.main", rm.getString("warning.OK"));
		assertVerdict(false);
	}

	@Test
	void startButtonClearsTheTableAndRunsAgain() throws Exception {
		run(HEALTHY);
		List<String> first = rows();
		Files.writeString(STATE, HEALTHY.replace("SN42", "SN43"));
		List<Boolean> onEventThread = new ArrayList<>();
		// Records, for each model event, whether it arrived on the event dispatch thread.
		window.dataModel.addTableModelListener(e -> onEventThread.add(SwingUtilities.isEventDispatchThread()));
		SwingUtilities.invokeAndWait(ProxKeyTokenDiagnose.startButton::doClick);
		// The button is disabled as soon as the click is handled.
		assertFalse(ProxKeyTokenDiagnose.startButton.isEnabled());
		awaitEnd();
		assertFalse(onEventThread.contains(false), "the table changed off the event thread");
		// An equal row count shows the table was cleared before the new rows, not appended to.
		assertEquals(first.size(), rows().size());
		assertRow(0, "SerialNumber.main", "SN43");
		assertFalse(rows().contains("0 " + rm.getString("SerialNumber.main") + " = SN42"));
	}

	@Test
	void runIsLoggedOneMessageALine() throws Exception {
		Path log = Paths.get("/tmp/ProxKey.log");
		// The log may already hold earlier runs, so only bytes past its previous size are read.
		long start = Files.exists(log) ? Files.size(log) : 0;
		run(HEALTHY);
		byte[] added;
		try (RandomAccessFile f = new RandomAccessFile(log.toFile(), "r")) {
			added = new byte[(int) (f.length() - start)];
			f.seek(start);
			f.readFully(added);
		}
		List<String> lines = Arrays.asList(new String(added, StandardCharsets.UTF_8).split("\n"));
		// The first new line is a timestamp such as 2000-01-01 12:00:00, followed by the log.start
		// text.
		assertTrue(lines.get(0).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"), lines.get(0));
		assertEquals(rm.getString("log.start"), lines.get(1));
		assertTrue(lines.contains(rm.getString("log.Kernel") + System.getProperty("os.version")), lines::toString);
		assertTrue(lines.contains(rm.getString("log.end")), lines::toString);
	}

	@Test
	void dragMovesTheWindowByThePointersMovement() throws Exception {
		run(HEALTHY);
		Point start = window.getLocation();
		Robot robot = new Robot();
		robot.setAutoDelay(50);
		// Presses at offset (10,5) inside the window and drags to (30,15), a movement of (20,10),
		// so the window should end at start plus (20,10); the location is polled for up to 5
		// seconds.
		robot.mouseMove(start.x + 10, start.y + 5);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseMove(start.x + 30, start.y + 15);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		Point moved = new Point(start.x + 20, start.y + 10);
		for (int i = 0; i < 100 && !moved.equals(window.getLocation()); i++) {
			Thread.sleep(50);
		}
		assertEquals(moved, window.getLocation());
	}

	@Test
	void addListInsertsInRangeAndAppendsOtherwise() {
		ArrayList list = new ArrayList();
		JTableModelTest model = new JTableModelTest(list);
		List<Integer> inserted = new ArrayList<>();
		model.addTableModelListener(e -> {
			assertEquals(TableModelEvent.INSERT, e.getType());
			assertEquals(e.getFirstRow(), e.getLastRow());
			inserted.add(e.getFirstRow());
		});
		Record a = new Record(new ImageIcon(), "a", "", 0);
		Record b = new Record(new ImageIcon(), "b", "", 0);
		Record c = new Record(new ImageIcon(), "c", "", 0);
		// Into the empty list a goes to index 0; index 5 is out of range so b is appended at 1; c
		// is inserted at 1, pushing b to 2, giving a, c, b and insert events 0, 1, 1.
		model.addList(0, a);
		model.addList(5, b);
		model.addList(1, c);
		assertEquals(Arrays.asList(a, c, b), list);
		assertEquals(Arrays.asList(0, 1, 1), inserted);
	}
}
