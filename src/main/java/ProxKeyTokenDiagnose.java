/*
 * Runs a seven-step check of the host system, the Java runtime, the PKCS#11 module, the smart card
 * service, the native library files and a connected token, and shows each result as a row in an
 * undecorated Swing window. The native functions are reached through a JNA proxy that getInstance
 * loads once. The constructor builds the window and starts one DiagnosisTask, and each click on
 * the start button clears the table and starts a fresh one. Each run walks the steps in index
 * order, adds Record rows to the shared table model under a running row index, logs every result,
 * and hands tableRefresh to the event thread after a step. Two booleans pick the red or green
 * final status: one for failed checks and one for failed repairs or initializations.
 */
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;
import com.watchdata.java.swing.i18n.tool.ResourceManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;

/**
 * Holds the window state that the worker thread and the listeners share. main creates a single
 * instance, and the static bar, button and label fields are the ones every worker run writes to.
 */
public class ProxKeyTokenDiagnose extends JFrame
{
	/**
	 * Cursor position inside the frame at the last mouse press. The drag listener subtracts it
	 * from each drag position to find how far to move the window.
	 */
	private int pressX, pressY;

	/**
	 * True from a mouse press on the frame until the release. mouseDragged moves the window only
	 * while it is set.
	 */
	private boolean isDraging = false;

	/**
	 * Source of every display and log string, looked up by key through getString.
	 */
	private ResourceManager rm = ResourceManager.getInstance();

	/**
	 * Second colour passed to both GradientPanel bars; it is also the progress bar foreground and
	 * the background of both buttons.
	 */
	Color dark = new Color(19, 66, 122);

	/**
	 * First colour passed to both GradientPanel bars, and the colour of the centre panel's line
	 * border.
	 */
	Color light = new Color(48, 127, 202);
	
	/**
	 * Shared by the start and exit buttons and the version label.
	 */
	Font font = new Font("Arial", Font.PLAIN, 12);

	/**
	 * Static, so the DiagnosisTask constructor can assign it and every run updates the same bar.
	 * The stepper initializer runs before the constructor body and stores null here. The
	 * constructor then replaces it with the real bar before that thread is started.
	 */
	static JProgressBar progressbar;

	/**
	 * Disabled while a run is active. The worker re-enables it after its last step, and the
	 * constructor disables it before the first run.
	 */
	static JButton startButton;

	/**
	 * Top status line: the checking tip during a run, then the pass tip in green or the fail tip
	 * in red.
	 */
	static JLabel statusLabel;

	/**
	 * Second status line. Steps write their latest finding here, and the end of a run writes a
	 * closing tip.
	 */
	static JLabel detailLabel;

	/**
	 * Shows the animated checking image during a run and a still image once the run ends.
	 */
	JLabel statusIconLabel;

	/**
	 * Scroll pane around the results table. tableRefresh moves its viewport after each step.
	 */
	JScrollPane centerSouth;

	JScrollBar jsb;

	/**
	 * Reused by every tableRefresh call, so no Point is allocated per step.
	 */
	Point viewPosition = new Point();

	boolean flag;

	/**
	 * Raw row list passed to JTableModelTest when the model is built.
	 */
	ArrayList al = new ArrayList();

	JTableModelTest dataModel = new JTableModelTest(al);

	/**
	 * Results table. The constructor sets 60-pixel rows and fixed widths for the first two
	 * columns, and removes the header.
	 */
	JTable table = new JTable(dataModel);

	/**
	 * Installed on column 2, with checkRenderer on column 1, by every tableRefresh run. Because
	 * they are set again each time, they still apply after setModel in the start handler rebuilds
	 * the columns.
	 */
	TableCellTextAreaRenderer resultRenderer = new TableCellTextAreaRenderer();

	TableCellTextAreaRenderer2 checkRenderer = new TableCellTextAreaRenderer2();

	/**
	 * The end-of-step refresh: a run hands it to the event thread, which paints the table, to
	 * scroll the table to its end and show its new rows.
	 */
	final Runnable tableRefresh = new Runnable()
	{
		// Moves the view first, then signals the data change and reinstalls the renderers.
		// Example: 12 rows of height 60 give 720; if the table is 720 high, the target y is
		// max(920, 720) + 200 = 1120, a point below the last row.
		public void run()
		{
			viewPosition.setLocation(0, Math.max(table.getHeight() + 200, (table.getRowCount())
					* table.getRowHeight())
					+ 200);
			centerSouth.getViewport().setViewPosition(viewPosition);
			dataModel.fireTableDataChanged();
			table.getColumnModel().getColumn(2).setCellRenderer(resultRenderer);
			table.getColumnModel().getColumn(1).setCellRenderer(checkRenderer);
			table.repaint();
		}
	};

	/**
	 * Named by the localized window title. The constructor adds the file handler to it.
	 */
	Logger logger = Logger.getLogger(rm.getString("title.APP"));

	/**
	 * Appending handler for a log file under /tmp. If opening the file throws, the field stays
	 * null and the logger keeps only the handlers it already had.
	 */
	FileHandler fh;

	/**
	 * Thread for the first run, built during field initialization and started at the end of the
	 * constructor. It is passed the bar field while that field is still null.
	 */
	final Thread stepper = new DiagnosisTask(progressbar);

	/**
	 * Cached JNA proxy for the native status library. Only getInstance sets it.
	 */
	private static BBTokenLib m_Instance = null;

	/**
	 * Loads the native library on the first call and returns the same proxy afterwards. Being
	 * synchronized makes the null check and the load one step, so concurrent first calls load it
	 * only once. The directory comes from the usbkey.lib.dir system property, with a built-in
	 * default. If Native.loadLibrary throws, m_Instance stays null and the next call tries again.
	 */
	public static synchronized BBTokenLib getInstance()
	{
		if (m_Instance != null)
		{
			return m_Instance;
		}
		else
		{
			// 通过JNA加载BBToken库, 参数为库文件的全路径名称
			m_Instance = Native.loadLibrary(System.getProperty("usbkey.lib.dir", "/usr/lib/WatchData/ProxKey/lib") + "/libUsbKeyStatus.so",
					BBTokenLib.class);
		}
		return m_Instance;
	}

	/**
	 * Worker that performs one diagnosis run off the event thread. It runs the steps for i from 0
	 * to 6 in index order, though the branches below are written in the order 0, 3, 4, 5, 6, 2, 1.
	 */
	class DiagnosisTask extends Thread
	{
		/**
		 * Read at the end of step 6, together with flag_CheckFile, to choose the final status.
		 */
		private boolean flag = true;

		/**
		 * Assigns the frame's static bar. For the thread built in the field initializer, the
		 * argument is still null at this point.
		 */
		public DiagnosisTask(JProgressBar bar)
		{
			progressbar = bar;
		}

		@Override
		public void run()
		{

			// The loop body runs once per start, because flag is set false at the end of the body.
			// flag in the body is this thread's own field, which hides the frame's field of that
			// name. Every failing step clears it, and each start begins with a new thread.
			while (flag && !Thread.interrupted())
			{
				// One generator per run. Each step adds 0 to 9 to a fixed base, so step 0 lands
				// anywhere from 10 to 19 and the bar moves forward unevenly.
				Random random = new Random();

				// Resets the bar and the status colours and text for a fresh run. A button-started
				// run needs this because the previous run left red or green text.
				progressbar.setValue(0);
				progressbar.setBackground(Color.white);
				progressbar.setForeground(dark);
				statusLabel.setForeground(new Color(21, 71, 117));
				statusLabel.setText(rm.getString("lab4.tip1"));
				detailLabel.setForeground(new Color(21, 71, 117));

				// Index passed to addList for the next row. It starts at 0 because the table is
				// cleared before each run, and every addList call increments it.
				int j = 0;

				// Result icons. In every Record built here, suc goes with status 0, wro with
				// status 1 and war with status 3, while heading rows use an empty icon with status
				// 2.
				ImageIcon suc = new ImageIcon(getClass().getResource("/Success.png"));
				ImageIcon wro = new ImageIcon(getClass().getResource("/Fail.png"));
				ImageIcon war = new ImageIcon(getClass().getResource("/warning.png"));

				// 修复或初始化失败时置为false
				boolean flag_CheckFile = true;

				// Every step runs even after flag is cleared, because the for loop does not test
				// it. Only the breaks in steps 2 and 6 end a run early, and step 4 does nothing.
				for (int i = 0; i < 7; i++)
				{
					try
					{
						// Short pause before each step. An interrupt here is caught and printed,
						// and the step still runs.
						Thread.sleep(100);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}

					// Placeholder only: each branch assigns a new Record before adding it.
					Record r = new Record();

					// 检测操作系统相关信息
					if (i == 0)
					{
						// Step 0: operating system details.
						System.out.println("************** Start ******************");
						// A blank row opens the run's table, followed by the section heading row.
						r = new Record(new ImageIcon(), "", "", 2);
						dataModel.addList(j++, r);
						r = new Record(new ImageIcon(), rm.getString("sysinf.main"), "", 2);
						// Log timestamp in year-month-day hour:minute:second form, in local time.
						SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

						logger.info(df.format(new Date()));
						logger.info(rm.getString("log.start"));
						logger.info(rm.getString("log.sysinf"));

						dataModel.addList(j++, r);

						// Fixed 100-byte output buffers that the native call fills. Each one
						// becomes a string below.
						byte[] systemType = new byte[100];// 操作系统类型
						byte[] langID = new byte[100];// 操作系统语言id
						byte[] kernelVersion = new byte[100];// 内核版本
						byte[] longBit = new byte[100];// 操作系统位数

						// Only a return of 0 counts as success. Any other value adds three failure
						// rows, logs the code and clears flag, and the run goes on to step 1.
						int returnOSCheck = getInstance().SystemOSCheck(systemType, langID, kernelVersion,
								longBit);

						System.out.println("returnOSCheck " + returnOSCheck);
						// Console output of the raw buffers, so the printed strings still carry
						// their trailing zero characters.
						System.out.println("systemType: " + new String(systemType));
						System.out.println("langID: " + new String(langID));
						System.out.println("kernelVersion: " + new String(kernelVersion));
						System.out.println("longBit: " + new String(longBit));

						// 返回0:获取配置文件成功
						if (returnOSCheck == 0)
						{
							// 系统类型
							String sType = new String(systemType);

							// The native call fills a fixed 100-byte buffer with a NUL-terminated
							// string. The text is cut at the first 0 byte so the padding is not
							// shown. If no 0 byte is found, all 100 bytes are kept. The same
							// pattern is used for the other text buffers below.
							for (int k = 0; k < systemType.length; k++)
							{
								if (systemType[k] == 0)
								{
									sType = sType.substring(0, k);
									break;
								}
							}

							r = new Record(suc, rm.getString("sysinf.Type"), sType, 0);
							logger.info(rm.getString("log.systype") + sType);
							dataModel.addList(j++, r);

							// 语言
							String lang = new String(langID);
							for (int k = 0; k < langID.length; k++)
							{
								if (langID[k] == 0)
								{
									lang = lang.substring(0, k);
									break;
								}
							}

							r = new Record(suc, rm.getString("sysinf.Lan"), lang, 0);
							logger.info(rm.getString("log.Lan") + lang);
							dataModel.addList(j++, r);

							// 内核版本
							String version = new String(kernelVersion);
							for (int k = 0; k < kernelVersion.length; k++)
							{
								if (kernelVersion[k] == 0)
								{
									version = version.substring(0, k);
									break;
								}
							}

							r = new Record(suc, rm.getString("sysinf.Kernel"), version, 0);
							logger.info(rm.getString("log.Kernel") + version);
							dataModel.addList(j++, r);

							// 操作系统位数
							String bit = new String(longBit);
							for (int k = 0; k < longBit.length; k++)
							{
								if (longBit[k] == 0)
								{
									bit = bit.substring(0, k);
									break;
								}
							}

							r = new Record(suc, rm.getString("sysinf.Long"), bit, 0);
							logger.info(rm.getString("log.Long") + bit);
							dataModel.addList(j++, r);

							// The detail line for this step ends with the bitness text.
							detailLabel.setText(rm.getString("lab5.tip2") + bit);
							// 获取系统失败
						}
						else
						{
							// One failure row for each value the call could not supply, all with
							// the same error text. The return code goes to the log after them.
							r = new Record(wro, rm.getString("sysinf.Lan"), rm.getString("err.getconfig"),
									1);
							logger.info(rm.getString("log.errLan"));
							dataModel.addList(j++, r);
							r = new Record(wro, rm.getString("sysinf.Kernel"), rm
									.getString("err.getconfig"), 1);
							logger.info(rm.getString("log.errKernel"));
							dataModel.addList(j++, r);
							r = new Record(wro, rm.getString("sysinf.Long"), rm.getString("err.getconfig"),
									1);
							logger.info(rm.getString("log.errLong"));
							dataModel.addList(j++, r);
							logger.info(rm.getString("log.SysCheckReturn") + returnOSCheck);
							flag = false;
						}

						// Step 0 moves the bar to 10-19. Later bases are 20 for step 1, 30 for
						// step 2, 40 for step 3 and 60 for step 5, and step 6 uses 50, 60, 80 and
						// finally 100.
						progressbar.setValue(10 + random.nextInt(10));

						// 检测智能卡服务是否正常
					}
					else if (i == 3)
					{
						// Step 3: whether the smart card service is running, with a repair attempt
						// when it is not.
						r = new Record(new ImageIcon(), rm.getString("smartcardserv.main"), "", 2);
						logger.info(rm.getString("log.smartcardservmain"));
						dataModel.addList(j++, r);

						// JNA out-parameter. It reads 0 until the native side writes to it.
						IntByReference IsRunning = new IntByReference();

						int returnWDServiceRunning = getInstance().WDServiceRunning(IsRunning);

						System.out.println("returnWDServiceRunning " + returnWDServiceRunning);
						System.out.println("IsRunning: " + IsRunning.getValue());

						// 返回0：表示获取配置文件成功
						if (returnWDServiceRunning == 0)
						{
							// 返回1，表示智能卡服务在运行
							if (IsRunning.getValue() == 1)
							{
								r = new Record(suc, rm.getString("smartcardservstate.main"), rm
												.getString("smartcardservstate.result4"), 0);

								logger.info(rm
												.getString("log.smartcardservstate1"));

								dataModel.addList(j++, r);
								detailLabel.setText(rm.getString("lab5.tip7"));

								// 返回0，表示智能卡服务没有在运行
							}
							else
							{
								// Any value other than 1 is treated as stopped. It adds a warning
								// row and then tries a repair at once.
								r = new Record(war, rm.getString("smartcardservstate.main"), rm
										.getString("smartcardservstate.result1"), 3);
								
								
								logger.info(rm
												.getString("log.smartcardservstate2"));
								dataModel.addList(j++, r);
								detailLabel.setText(rm.getString("lab5.tip8"));

								// 修复智能卡服务
								IntByReference Repaired = new IntByReference();
								// The repair call reports its outcome in Repaired. Only a return
								// of 0 together with Repaired equal to 1 counts as repaired.
								int returnRepaireWDService = getInstance().RepaireWDService(
										Repaired);

								System.out.println("returnRepaireWDService " + returnRepaireWDService);
								System.out.println("Repaired: " + Repaired.getValue());
								
								// 返回0：表示修复调用成功
								if(returnRepaireWDService == 0)
								{
									// 返回1，表示修复成功
									if (Repaired.getValue() == 1)
									{
										r = new Record(suc, rm.getString("Repairresult.main"), rm
														.getString("smartcardservstate.result2"), 0);
										logger.info(rm
														.getString("log.smartcardservstate3"));
										dataModel.addList(j++, r);

										// 返回0，表示不能修复
									}
									else
									{
										r = new Record(war, rm.getString("Repairresult.main"), rm
														.getString("smartcardservstate.result3"), 3);
										logger.info(rm
														.getString("log.smartcardservstate4"));
										dataModel.addList(j++, r);
										// A repair that ran but did not succeed clears
										// flag_CheckFile, the second condition for the green
										// result.
										flag_CheckFile = false;
									}
								}
								// 返回错误码，表示修复失败
								else
								{
									// A non-zero return adds a failure row and logs the code, but
									// leaves flag_CheckFile set. The flag cleared below still
									// makes the final status red.
									r = new Record(wro, rm.getString("Repairresult.main"), rm
											.getString("smartcardservstate.result3"), 1);
									logger.info(rm
													.getString("log.smartcardservstate4"));
									dataModel.addList(j++, r);

									logger.info(rm
											.getString("log.smartcardservrepair") + returnRepaireWDService);

								}

								// The run is marked failed whenever the service was found stopped,
								// even if the repair then succeeded.
								flag = false;
							}

						}
						else
						{
							// 返回错误码: 获取智能卡服务失败
							r = new Record(wro, rm.getString("smartcardservstate.main"), rm
									.getString("smartcardservstate.result5"), 1);
							// The query itself failed. This adds a failure row and clears flag,
							// and no repair is tried.
							logger.info(rm
									.getString("log.smartcardservstate5"));
							dataModel.addList(j++, r);
							flag = false;
						}

						// Step 3 moves the bar to 40-49.
						progressbar.setValue(40 + random.nextInt(10));

					}
					else if (i == 4)
					{
						// Step 4 does nothing, and continue also skips the refresh at the end of
						// the loop body.
						continue;

						// 检测动态库的完整性
					}
					else if (i == 5)
					{
						// Step 5: integrity of the native library files.
						r = new Record(new ImageIcon(), rm.getString("Integrity.main"), "", 2);
						logger.info(rm.getString("log.Integritymain"));
						dataModel.addList(j++, r);

						// The native call reports completeness here, the count of missing files in
						// lostFileNum and their names in a 1024-byte buffer.
						IntByReference isIntegrated = new IntByReference();// 指示动态库文件是否完整(0 表示不完整，1
																			// 表示完整）
						IntByReference lostFileNum = new IntByReference();// 丢失文件的个数
						byte[] lostFileName = new byte[1024];// 丢失文件的名字

						int returnCheckFileIntegrity = getInstance().CheckFileIntegrity(
								isIntegrated, lostFileNum, lostFileName);
						System.out.println("returnCheckFileIntegrity " + returnCheckFileIntegrity);
						System.out.println("isIntegrated: " + isIntegrated.getValue());
						System.out.println("Missing File Number: " + lostFileNum.getValue());
						System.out.println("Missing File Name: " + new String(lostFileName));

						// Decoded and cut at its first zero byte before the return code is
						// checked. It is only shown when files are missing.
						String fileName = new String(lostFileName);

						for (int k = 0; k < lostFileName.length; k++)
						{
							if (lostFileName[k] == 0)
							{
								fileName = fileName.substring(0, k);
								break;
							}
						}

						// 返回0，表示检测成功
						if (returnCheckFileIntegrity == 0)
						{
							// 返回1，表示动态库文件完整；否则显示丢失文件的个数和名字
							if (isIntegrated.getValue() == 1)
							{
								r = new Record(suc, rm.getString("Integrity.result"), rm
										.getString("warning.OK"), 0);
								logger.info(rm.getString("log.Integrityresult"));
								detailLabel.setText(rm.getString("lab5.tip3"));
								dataModel.addList(j++, r);
							}
							else
							{
								// Count and names are joined into one result string between two
								// localized labels. A count of 2 shows the first label, then 2,
								// then the second label and the names.
								r = new Record(war, rm.getString("Integrity.result"), rm
										.getString("Integrity.MissingNumber")
										+ lostFileNum.getValue()
										+ rm.getString("Integrity.MissingName") + fileName, 3);
								logger.info(rm.getString("log.IntegrityresultMissingNumber")
										+ lostFileNum.getValue()
										+ rm.getString("log.IntegrityresultMissingName") + fileName);
								dataModel.addList(j++, r);
								flag = false;
							}
						}
						else
						{
							// 返回错误码，表示检测失败
							r = new Record(wro, rm.getString("Integrity.result"), rm
									.getString("err.getconfig"), 1);
							logger.info(rm.getString("log.IntegrityresultFail"));
							dataModel.addList(j++, r);
							logger.info(rm.getString("log.Integrityreturn")
									+ returnCheckFileIntegrity);
							flag = false;
						}

						// Step 5 moves the bar to 60-69.
						progressbar.setValue(60 + random.nextInt(10));

						// 检测令牌状态
					}
					else if (i == 6)
					{
						// Step 6: token status. The service is checked again first. Its return
						// code is ignored and only the out value is tested, so a call that leaves
						// it at 0 counts as not running.
						IntByReference IsRunning = new IntByReference();

						getInstance().WDServiceRunning(IsRunning);

						// 返回0，表示智能卡服务没有在运行
						if (IsRunning.getValue() == 0)
						{
							// With the service stopped, the token checks are skipped: the status
							// turns red, the bar goes to 100 and break ends the run. This step has
							// added no rows yet, so skipping its refresh hides nothing.
							flag = false;
							statusLabel.setForeground(Color.RED);
							statusLabel.setText(rm.getString("lab4.tip2"));
							detailLabel.setForeground(Color.RED);
							detailLabel.setText(rm.getString("lab5.tip1"));
							logger.info(rm.getString("log.end"));
							logger.info("\n\n");
							progressbar.setValue(100);
							break;
						}

						r = new Record(new ImageIcon(), rm.getString("TokenStatus.main"), "", 2);
						logger.info(rm.getString("log.TokenStatusmain"));
						dataModel.addList(j++, r);

						IntByReference Tokennum = new IntByReference();
						// Token count. On success, both the row and the detail line show it. A
						// failed count adds a failure row but changes neither flag, so the connect
						// below is still tried.
						int returnGetTokenNum = getInstance().GetTokenNum(Tokennum);

						System.out.println("returnGetTokenNum " + returnGetTokenNum);
						System.out.println("Tokennum: " + Tokennum.getValue());

						// 返回0：表示成功
						if (returnGetTokenNum == 0)
						{
							r = new Record(suc, rm.getString("TokenStatus.BBTokenInserted"), String
									.valueOf(Tokennum.getValue()), 0);
							logger.info(rm.getString("log.TokenBBTokenInserted")
									+ Tokennum.getValue());
							dataModel.addList(j++, r);
							detailLabel.setText(rm.getString("lab5.tip5") + Tokennum.getValue());

							// 返回错误码：（7000007表示动态库加载不成功）
						}
						else
						{
							// Integer.toHexString formats the code as unsigned lowercase hex
							// without leading zeros. So these string comparisons match the exact
							// return value, and a negative code such as 0x8000010a compares as
							// "8000010a".
							if(Integer.toHexString(returnGetTokenNum).equals("7000007"))
							{
								r = new Record(wro, rm.getString("TokenStatus.BBTokenInserted"), rm
										.getString("err.loadlib"), 1);
								logger.info(rm.getString("log.loadliberr"));
								dataModel.addList(j++, r);
								progressbar.setValue(50 + random.nextInt(10));

							}
							else
							{
								r = new Record(wro, rm.getString("TokenStatus.BBTokenInserted"), rm
										.getString("err.getconfig"), 1);
								logger.info(rm.getString("log.TokenStatusFailed"));
								dataModel.addList(j++, r);
								logger
										.info(rm.getString("log.TokenBBTokenInsertedreturn")
												+ returnGetTokenNum);
							}
						}

						// Connection handle filled by ConnectToken. Its value is read whatever the
						// result, and that value is later passed to DisconnectToken, which runs
						// after every connect outcome.
						IntByReference hSession = new IntByReference();
						int returnConnectToken = getInstance().ConnectToken(hSession);

						System.out.println("returnConnectToken " + returnConnectToken);

						int hS = hSession.getValue();
						System.out.println("hS:  " + hS);

						// 返回0， 表示连接令牌成功（没有发生错误）
						if (returnConnectToken == 0)
						{
							r = new Record(suc, rm.getString("BBTokenConnection.main"),
									rm.getString("warning.Successfully"), 0);
							logger.info(rm.getString("log.BBTokenConnectionmain"));
							dataModel.addList(j++, r);
							progressbar.setValue(50 + random.nextInt(10));


							// 获取令牌的ATR
							byte[] ATR = null;
							// Two-call pattern: the first call passes no buffer, so only the
							// length is filled, then a buffer of exactly that length is allocated
							// and the call repeated. Only the second return code decides the row,
							// and a length left at 0 gives an empty buffer.
							IntByReference ATRlength = new IntByReference();
							int returnGetTokenATR = getInstance()
									.GetTokenATR(hS, ATR, ATRlength);
							System.out.println("returnGetTokenATR " + returnGetTokenATR);
							System.out.println("ATRlength: " + ATRlength.getValue());
							
							ATR = new byte[ATRlength.getValue()];
							returnGetTokenATR = getInstance().GetTokenATR(hS, ATR, ATRlength);
							System.out.println("returnGetTokenATR2 " + returnGetTokenATR);
							System.out.println("ATR: " + new String(ATR));

							// 返回0：表示成功
							if (returnGetTokenATR == 0)
							{
								// The ATR bytes are shown as text decoded with the platform's
								// default charset.
								r = new Record(suc, rm.getString("BBTokenATR.main"), new String(
										ATR), 0);
								logger.info(rm.getString("log.BBTokenATRmain")
										+ new String(ATR));
								dataModel.addList(j++, r);
								// 返回错误码
							}
							else
							{
								r = new Record(war, rm.getString("BBTokenATR.main"), rm
										.getString("err.getconfig"), 3);
								logger.info(rm.getString("log.BBTokenATRFailed"));
								dataModel.addList(j++, r);
								logger.info(rm.getString("log.BBTokenATRReturn")
										+ returnGetTokenATR);
							}

							// 获取令牌的序列号
							byte[] SN = null;
							// Same two-call pattern as the ATR: the length comes first, then the
							// serial number is read into a buffer of that size.
							IntByReference SNlength = new IntByReference();

							int returnGetTokenSN = getInstance().GetTokenSN(hS, SN, SNlength);

							System.out.println("returnGetTokenSN " + returnGetTokenSN);
							System.out.println("SNlength: " + SNlength.getValue());
							
							SN = new byte[SNlength.getValue()];
							returnGetTokenSN = getInstance().GetTokenSN(hS, SN, SNlength);
							System.out.println("returnGetTokenSN2 " + returnGetTokenSN);
							System.out.println(new String(SN));

							// 返回0：表示获取序列号成功
							if (returnGetTokenSN == 0)
							{
								r = new Record(suc, rm.getString("SerialNumber.main"), new String(SN),
										0);
								logger.info(rm.getString("log.SerialNumberOK") + new String(SN));
								dataModel.addList(j++, r);
								// 返回错误码
							}
							else
							{
								r = new Record(war, rm.getString("SerialNumber.main"), rm
										.getString("SerialNumber.Failed"), 3);
								logger.info(rm.getString("log.SNFailed"));
								dataModel.addList(j++, r);
								logger.info(rm.getString("log.SerialNumberReturn")
										+ returnGetTokenSN);
							}


							// ExAuth3F01 is tried first. One specific error code leads to a second
							// attempt with ExAuth3F00, and ExAuthFlag records whether the PIN, CSP
							// and file structure checks below may run.
							int returnExAuth3F01 = getInstance().ExAuth3F01(hS);

							System.out.println("returnExAuth3F01 " + returnExAuth3F01);
							System.out.println("returnExAuth3F01 **************** "
									+ Integer.toHexString(returnExAuth3F01));

							// Stays true when either authentication path succeeds, including after
							// the user accepts initialization.
							boolean ExAuthFlag = true;

							// 返回0：表示成功
							if (returnExAuth3F01 == 0)
							{
								r = new Record(suc, rm.getString("BBTokenAuth01.main"), rm
										.getString("warning.OK"), 0);
								logger.info(rm.getString("log.BBTokenAuth01OK"));
								dataModel.addList(j++, r);
								// 返回错误码
							}
							else
							{
								// 如果返回值是"8000010a", 需要再继续检测BBPin00
								if(Integer.toHexString(returnExAuth3F01).equals("8000010a"))
								{
									// 检测BBPin00
									int returnExAuth3F00 = getInstance().ExAuth3F00(hS);

									System.out.println("returnExAuth3F00 " + returnExAuth3F00);

									// 返回0：表示成功
									if (returnExAuth3F00 == 0)
									{
										r = new Record(suc, rm.getString("BBTokenAuth00.main"),
												rm.getString("warning.OK"), 0);
										logger.info(rm.getString("log.BBTokenAuth00OK"));
										dataModel.addList(j++, r);

										// Modal yes/no dialog shown from the worker thread. The
										// run waits here until the user answers.
										int option = JOptionPane.showConfirmDialog(null, rm
												.getString("tip.Tokenlocked"),
												rm.getString("label.main"),
												JOptionPane.YES_NO_OPTION);

										// 点击【是】，进行标准初始化
										if (option == JOptionPane.YES_OPTION)
										{
											// 初始化令牌
											int returnInitUSBKey = getInstance().InitToken(hS);

											System.out.println("returnInitUSBKey "
													+ returnInitUSBKey);

											// 返回0：表示成功
											if (returnInitUSBKey == 0)
											{
												// Either outcome of the initialization clears
												// flag_CheckFile, so a run that initializes the
												// token ends red even when it succeeds. No table row
												// is added for it, only a dialog and log lines.
												JOptionPane.showMessageDialog(null, rm
														.getString("tip.TokenformattedOK"),
														rm.
															getString("label.main"),
														JOptionPane.PLAIN_MESSAGE);
												logger.info(rm.getString("log.TokenformattedOK"));
												flag_CheckFile = false;
												// 返回错误码
											}
											else
											{
												JOptionPane.showMessageDialog(null, rm
														.getString("tip.TokenformattedFailed"),
														rm.
															getString("label.main"),
														JOptionPane.PLAIN_MESSAGE);
												logger.info(rm
														.getString("log.TokenformattedFailed"));
												logger.info(rm.getString("log.TokenformattedReturn")
														+ returnInitUSBKey);
												flag_CheckFile = false;
											}

										}
										else
										{
											// Declining leaves the token as it is and clears
											// ExAuthFlag, so the later checks are replaced by
											// placeholder rows.
											r = new Record(war, rm.getString("BBTokenAuth00.main"),
													rm.getString("BBTokenAuth00.Cancel"), 3);
											logger.info(rm.getString("log.BBTokenAuth00Cancel"));
											dataModel.addList(j++, r);
											ExAuthFlag = false;
										}
										// 返回错误码
									}
									else
									{
										// This failure clears ExAuthFlag only. The warning row
										// does not change flag or flag_CheckFile.
										r = new Record(war, rm.getString("BBTokenAuth00.main"), rm
												.getString("err.getconfig"), 3);
										logger.info(rm.getString("log.BBTokenAuth00Failed"));
										dataModel.addList(j++, r);
										logger.info(rm.getString("log.BBTokenAuth00Return")
												+ returnExAuth3F00);
										ExAuthFlag = false;
									}

									// 返回错误码
								}
								else
								{
									// Any other code from ExAuth3F01 also clears only ExAuthFlag,
									// so the final status can still be green.
									r = new Record(war, rm.getString("BBTokenAuth01.main"), rm
											.getString("err.getconfig"), 3);
									logger.info(rm.getString("log.BBTokenAuth01Failed"));
									dataModel.addList(j++, r);
									ExAuthFlag = false;
									logger.info(rm.getString("log.BBTokenAuth01Return")
											+ returnExAuth3F01);
								}
							}

							// Each of the four checks below adds its own row, and none of them
							// changes flag or flag_CheckFile, so their warnings never turn the
							// final status red.
							if (ExAuthFlag)
							{
								// 获取用户的PIN码是否锁死
								IntByReference IsLocked = new IntByReference();
	
	
								int returnTokenIsLocked = getInstance().TokenIsLocked(hS, IsLocked);
								System.out.println("returnTokenIsLocked " + returnTokenIsLocked);
								System.out.println("IsLocked: " + IsLocked.getValue());
	
								// 返回0：表示成功
								if (returnTokenIsLocked == 0)
								{
									// 1 means locked. Any other value is shown as unlocked.
									if (IsLocked.getValue() == 1)
									{
										r = new Record(war, rm.getString("UserPINStatus.main"), rm
												.getString("UserPINStatus.locked"), 3);
										logger.info(rm.getString("log.UserPINStatuslocked"));
										dataModel.addList(j++, r);
									}
									else
									{
										r = new Record(suc, rm.getString("UserPINStatus.main"), rm
												.getString("UserPINStatus.unlocked"), 0);
										logger.info(rm.getString("log.UserPINStatusunlocked"));
										dataModel.addList(j++, r);
									}
									// 返回错误码
								}
								else
								{
									r = new Record(war, rm.getString("UserPINStatus.main"), rm
											.getString("err.getconfig"), 3);
									logger.info(rm.getString("log.UserPINStatusFailed"));
									dataModel.addList(j++, r);
									logger.info(rm.getString("log.UserPINStatusReturn")
											+ returnTokenIsLocked);
								}
								// 获取用户的PIN码是否默认
								IntByReference IsModified = new IntByReference();
								int returnUserPinModified = getInstance().UserPinModified(hS,
										IsModified);

								System.out.println("returnUserPinModified "
										+ returnUserPinModified);
								System.out.println("IsModified: " + IsModified.getValue());
	
								// 返回0：表示成功
								if (returnUserPinModified == 0)
								{
									// 1 means the user PIN was changed. Any other value gets a
									// warning row.
									if (IsModified.getValue() == 1)
									{
										r = new Record(suc, rm.getString("UserPINModified.main"), rm
												.getString("UserPINModified.Modified"), 0);
										logger.info(rm.getString("log.UserPINModified"));
										dataModel.addList(j++, r);
									}
									else
									{
										r = new Record(war, rm.getString("UserPINModified.main"), rm
												.getString("UserPINModified.UnModified"), 3);
										logger.info(rm.getString("log.UserPINUnModified"));
										dataModel.addList(j++, r);
									}
									// 返回错误码
								}
								else
								{
									r = new Record(war, rm.getString("UserPINModified.main"), rm
											.getString("err.getconfig"), 3);
									logger.info(rm.getString("log.UserPINUnModifiedFailed"));
									dataModel.addList(j++, r);
									logger.info(rm.getString("log.UserPINUnModifiedReturn")
											+ returnUserPinModified);
								}
	
								// Bar to 60-69 again, after the two PIN checks.
								progressbar.setValue(60 + random.nextInt(10));
	
								// CSP使用的令牌名称
								byte[] cspname = new byte[100];
								// The internal CSP name arrives in a 100-byte buffer and is cut at
								// its first zero byte before the return code is checked.
								int returnGetInternalCSPName = getInstance().GetInternalCSPName(hS,
										cspname);
								System.out.println("returnGetInternalCSPName "
										+ returnGetInternalCSPName);
	
								String internaleCspname = new String(cspname);
	
								for (int k = 0; k < cspname.length; k++)
								{
									if (cspname[k] == 0)
									{
										internaleCspname = internaleCspname.substring(0, k);
										break;
									}
								}
	
								System.out.println("Internal Cspname: " + internaleCspname);
	
								// 返回0：表示成功
								if (returnGetInternalCSPName == 0)
								{
									r = new Record(suc, rm.getString("CSP.main"), internaleCspname, 0);
									logger.info(rm.getString("log.CSPName") + internaleCspname);
									dataModel.addList(j++, r);
									// 返回错误码
								}
								else
								{
									r = new Record(war, rm.getString("CSP.main"), rm
											.getString("err.getconfig"), 3);
									logger.info(rm.getString("log.CSPNameFailed"));
									dataModel.addList(j++, r);
									logger.info(rm.getString("log.CSPNameReturn")
											+ returnGetInternalCSPName);
								}
	
								// 文件结构是否完整
								IntByReference IsIntegrated = new IntByReference();
	
								// 文件结构完整性
								int returnCheckCardFileStructor = getInstance().CheckCardFileStructor(
										hS, IsIntegrated);
	
								System.out.println("returnCheckCardFileStructor "
										+ returnCheckCardFileStructor);
								System.out.println("IsIntegrated: " + IsIntegrated.getValue());
	
								// 返回0：表示成功
								if (returnCheckCardFileStructor == 0)
								{
									// 若不完整，则提示进行初始化
									if (IsIntegrated.getValue() == 1)
									{
										r = new Record(suc, rm.getString("FileStructure.main"), rm
												.getString("warning.OK"), 0);
										logger.info(rm.getString("log.FileStructure"));
										dataModel.addList(j++, r);
	
									}
									else
									{
										// When the file structure is reported incomplete, the user
										// is offered initialization. Its result is only shown in a
										// dialog and logged, with no row and no flag change.
										// Declining adds a warning row.
										int option = JOptionPane.showConfirmDialog(null, rm
												.getString("tip.Tokenlocked"),
												rm.getString("label.main"),
												JOptionPane.YES_NO_OPTION);
	
										// 点击【是】，进行标准初始化
										if (option == JOptionPane.YES_OPTION)
										{
											// 初始化令牌
											int returnInitUSBKey = getInstance().InitToken(hS);
	
											System.out.println("returnInitUSBKey "
													+ returnInitUSBKey);
	
											// 返回0：表示成功
											if (returnInitUSBKey == 0)
											{
												JOptionPane.showMessageDialog(null, rm
														.getString("tip.TokenformattedOK"),
														rm.
															getString("label.main"),
														JOptionPane.PLAIN_MESSAGE);
												logger.info(rm
														.getString("log.FileStructureTokenformatOK"));
												// 返回错误码
											}
											else
											{
												JOptionPane.showMessageDialog(null, rm
														.getString("tip.TokenformattedFailed"),
														rm.
															getString("label.main"),
														JOptionPane.PLAIN_MESSAGE);
												logger
														.info(rm
																.getString("log.FileStructureTokenformatFailed"));
												logger.info(rm
														.getString("log.FileStructureInitTokenReturn")
														+ returnInitUSBKey);
											}
	
										}
										else
										{
											r = new Record(war, rm.getString("FileStructure.main"),
													rm.getString("FileStructure.Cancel"), 3);
											logger.info(rm.getString("log.FileStructureCancel"));
											dataModel.addList(j++, r);
										}
	
									}
	
									// 返回错误码
								}
								else
								{
									r = new Record(war, rm.getString("FileStructure.main"), rm
											.getString("err.getconfig"), 3);
									logger.info(rm.getString("log.FileStructureFailed"));
									dataModel.addList(j++, r);
									logger.info(rm.getString("log.FileStructureReturn")
											+ returnCheckCardFileStructor);
								}
							}
							else
							{
								// Authentication did not pass, so the four later checks are not
								// run. Each one gets a warning row with the generic error text
								// instead.
								r = new Record(war, rm.getString("UserPINStatus.main"), rm
										.getString("err.getconfig"), 3);
								logger.info(rm.getString("log.UserPINStatusFailed"));
								dataModel.addList(j++, r);

								r = new Record(war, rm.getString("UserPINModified.main"), rm
									.getString("err.getconfig"), 3);
								logger.info(rm.getString("log.UserPINUnModifiedFailed"));
								dataModel.addList(j++, r);

								r = new Record(war, rm.getString("CSP.main"), rm
									.getString("err.getconfig"), 3);
								logger.info(rm.getString("log.CSPNameFailed"));
								dataModel.addList(j++, r);

								r = new Record(war, rm.getString("BBTokenfilestructure.main"), rm
									.getString("err.getconfig"), 3);
								logger.info(rm.getString("log.FileStructureFailed"));
								dataModel.addList(j++, r);
							}
						}
						else if(Integer.toHexString(returnConnectToken).equals("7000007"))
						{
							// For this code there is one failure row, the bar moves to 50-59 and
							// flag is cleared, and none of the per-check placeholder rows are
							// added.
							r = new Record(wro, rm.getString("BBTokenConnection.main"), rm
									.getString("err.loadlib"), 1);
							logger.info(rm.getString("log.loadliberr"));
							dataModel.addList(j++, r);
							progressbar.setValue(50 + random.nextInt(10));
							flag = false;
						}
						else
						{
							// 连接令牌失败时，其他检测不需要执行，直接输出令牌连接异常
							r = new Record(wro, rm.getString("BBTokenConnection.main"), rm
									.getString("BBTokenConnection.BBTokenState"), 1);
							// Any other connect failure adds a failure row for the connection,
							// then warning rows for all eight checks that needed the handle, with
							// the bar moved to 80-89 partway through. flag is cleared at the end.
							logger.info(rm.getString("log.BBTokenConnectionresult"));
							dataModel.addList(j++, r);

							progressbar.setValue(50 + random.nextInt(10));

							r = new Record(war, rm.getString("BBTokenATR.main"), rm
									.getString("err.Devconnect"), 3);
							logger.info(rm.getString("log.ATRDevconnectErr"));
							dataModel.addList(j++, r);

							r = new Record(war, rm.getString("SerialNumber.main"), rm
									.getString("err.Devconnect"), 3);
							logger.info(rm.getString("log.SerialNumberDevconnectErr"));
							dataModel.addList(j++, r);

							r = new Record(war, rm.getString("BBTokenAuth01.main"), rm
									.getString("err.Devconnect"), 3);
							logger.info(rm.getString("log.Auth01DevconnectErr"));
							dataModel.addList(j++, r);

							r = new Record(war, rm.getString("BBTokenAuth00.main"), rm
									.getString("err.Devconnect"), 3);
							logger.info(rm.getString("log.Auth00DevconnectErr"));
							dataModel.addList(j++, r);
							
							r = new Record(war, rm.getString("UserPINStatus.main"), rm
									.getString("err.Devconnect"), 3);
							logger.info(rm.getString("log.UserPINStatusDevconnectErr"));
							dataModel.addList(j++, r);

							r = new Record(war, rm.getString("UserPINModified.main"), rm
									.getString("err.Devconnect"), 3);
							logger.info(rm.getString("log.UserPINModifiedDevconnectErr"));
							dataModel.addList(j++, r);
	
							progressbar.setValue(80 + random.nextInt(10));
	
							r = new Record(war, rm.getString("CSP.main"), rm
									.getString("err.Devconnect"), 3);
							logger.info(rm.getString("log.CSPNameDevconnectErr"));
							dataModel.addList(j++, r);

							r = new Record(war, rm.getString("BBTokenfilestructure.main"), rm
									.getString("err.Devconnect"), 3);
							logger.info(rm.getString("log.filestructureDevconnectErr"));
							dataModel.addList(j++, r);

							logger.info(rm.getString("log.BBTokenConnectionReturn")
									+ returnConnectToken);
							flag = false;
						}

						// 断开令牌连接
						int returnDisconnectToken = getInstance().DisconnectToken(hS);

						// 返回0， 表示断开连接成功（没有发生错误）
						if (returnDisconnectToken == 0)
						{
							r = new Record(suc, rm.getString("BBTokenDisConnection.main"), rm
									.getString("warning.Successfully"), 0);
							logger.info(rm.getString("log.BBTokenDisConnectionresult"));
							dataModel.addList(j++, r);

							// 返回错误码
						}
						else
						{
							// A failed disconnect adds a warning row and fills the bar, but leaves
							// both flags unchanged.
							r = new Record(war, rm.getString("BBTokenDisConnection.main"), rm
									.getString("BBTokenDisConnection.resultFail"), 3);
							logger.info(rm.getString("log.BBTokenDisConnectionresultFail"));
							logger.info(rm.getString("log.BBTokenDisConnectionreturn")
									+ returnDisconnectToken);
							dataModel.addList(j++, r);

							progressbar.setValue(100);

						}

						// Two blank rows close the table. The same empty Record object is added
						// twice.
						r = new Record();
						dataModel.addList(j++, r);
						dataModel.addList(j++, r);
						// Green only when no step cleared flag and no repair or initialization
						// cleared flag_CheckFile. Otherwise the status is red, and the detail tip
						// is the same in both cases.
						if (flag & flag_CheckFile)
						{
							statusLabel.setForeground(Color.GREEN);
							statusLabel.setText(rm.getString("lab4.tip3"));
							detailLabel.setForeground(new Color(21, 71, 117));
							detailLabel.setText(rm.getString("lab5.tip1"));
						}
						else
						{
							statusLabel.setForeground(Color.RED);
							statusLabel.setText(rm.getString("lab4.tip2"));
							detailLabel.setForeground(Color.RED);
							detailLabel.setText(rm.getString("lab5.tip1"));

						}

						// The end marker and two blank lines separate this run from the next in
						// the appended log.
						logger.info(rm.getString("log.end"));
						logger.info("\n\n");
						progressbar.setValue(100);



					}
					else if (i == 2)
					{
						// Step 2: PKCS#11 module path and install state, with a repair attempt
						// when the module is not installed.
						r = new Record(new ImageIcon(), rm.getString("P11.main"), "", 2);
						logger.info(rm.getString("log.p11"));
						dataModel.addList(j++, r);

						// 1024-byte buffer for the module path, cut at its first zero byte below.
						byte[] ModulePath = new byte[1024];
						int returnGetPKCS11ModulePath = getInstance().GetPKCS11ModulePath(ModulePath);

						System.out.println("returnGetPKCS11ModulePath " + returnGetPKCS11ModulePath);

						String modulePath = new String(ModulePath);
						for (int k = 0; k < ModulePath.length; k++)
						{
							if (ModulePath[k] == 0)
							{
								modulePath = modulePath.substring(0, k);
								break;
							}
						}

						System.out.println("ModulePath: " + modulePath);

						// 返回0：表示成功
						if (returnGetPKCS11ModulePath == 0)
						{
							r = new Record(suc, rm.getString("P11.path"), modulePath, 0);
							logger.info(rm.getString("log.p11path") + modulePath);
							dataModel.addList(j++, r);
							// 返回错误码
						}
						else
						{
							// 动态库不能加载
							if(Integer.toHexString(returnGetPKCS11ModulePath).equals("7000007"))
							{
								// For this code the whole run ends: the status turns red, the bar
								// goes to 100 and break skips steps 3 to 6.
								r = new Record(wro, rm.getString("P11.path"), rm
										.getString("err.loadlib"), 1);
								logger.info(rm.getString("log.p11pathFailed2"));
								dataModel.addList(j++, r);
								progressbar.setValue(100);
								
								// This runs the end-of-step refresh because the break below skips
								// it. Without it, the library-load failure row would not be shown
								// or scrolled into view.
								SwingUtilities.invokeLater(tableRefresh);

								flag = false;
								statusLabel.setForeground(Color.RED);
								statusLabel.setText(rm.getString("lab4.tip2"));
								detailLabel.setForeground(Color.RED);
								detailLabel.setText(rm.getString("lab5.tip1"));
								logger.info(rm.getString("log.end"));
								logger.info("\n\n");
								break;
							}
							else if (Integer.toHexString(returnGetPKCS11ModulePath).equals("303"))
							{
								// This code adds a failure row and clears flag. continue then
								// skips the install check and this step's refresh; later steps
								// still run, and their refresh shows the row.
								r = new Record(wro, rm.getString("P11.path"), rm
										.getString("ModuleStatus.result2"), 1);
								logger.info(rm.getString("ModuleStatus.result2"));
								dataModel.addList(j++, r);
								flag = false;
								continue;
							}
							else
							{
								// Any other error adds a failure row but leaves flag set, and the
								// install check below still runs.
								r = new Record(wro, rm.getString("P11.path"), rm
										.getString("err.getconfig"), 1);
								logger.info(rm.getString("log.p11pathFailed"));
								dataModel.addList(j++, r);
							}

						}

						// IsRepaired is shared by whichever of the repair calls below runs.
						IntByReference IsInstalled = new IntByReference();

						IntByReference IsRepaired = new IntByReference();

						// The install check reports through IsInstalled, where 1 means installed.
						int returnPKCS11ModuleCheck = getInstance().PKCS11ModuleCheck(IsInstalled);

						System.out.println("returnPKCS11ModuleCheck " + returnPKCS11ModuleCheck);
						System.out.println("IsInstalled: " + IsInstalled.getValue());

						// 返回0：表示成功
						if (returnPKCS11ModuleCheck == 0)
						{
							if (IsInstalled.getValue() == 1)
							{
								r = new Record(suc, rm.getString("ModuleStatus.main"),
										rm.getString("warning.OK"), 0);

								logger.info(rm.getString("log.p11StatusOK"));
								detailLabel.setText(rm.getString("lab5.tip6"));
								dataModel.addList(j++, r);

							}
							else
							{
								r = new Record(war, rm.getString("ModuleStatus.main"),
										rm.getString("ModuleStatus.result"), 3);

								logger.info(rm.getString("log.p11StatusFailed2"));
								detailLabel.setText(rm.getString("lab5.tip9"));
								dataModel.addList(j++, r);

								// Module not installed, so a repair is tried. Any result other
								// than a return of 0 with IsRepaired equal to 1 clears
								// flag_CheckFile.
								int returnRepairPKCS11Module = getInstance().RepairPKCS11Module(
										IsRepaired);

								// 返回0：表示成功
								if (returnRepairPKCS11Module == 0)
								{
									if (IsRepaired.getValue() == 1)
									{
										r = new Record(suc, rm.getString("Repairresult.main"), rm
												.getString("Repairresult.OK"), 0);
										logger.info(rm.getString("log.p11RepairresultOK"));
										dataModel.addList(j++, r);

									}
									else if(Integer.toHexString(returnRepairPKCS11Module).equals("7000007"))
									{
										r = new Record(wro, rm.getString("Repairresult.main"), rm
												.getString("err.loadlib"), 1);
										logger.info(rm.getString("log.p11pathFailed2"));
										dataModel.addList(j++, r);
										flag_CheckFile = false;
									}
									else
									{
										r = new Record(war, rm.getString("Repairresult.main"), rm
												.getString("Repairresult.Failed"), 3);
										logger.info(rm.getString("log.p11RepairresultFailed"));
										dataModel.addList(j++, r);
										flag_CheckFile = false;
									}
									// 返回错误码
								}
								else
								{
									r = new Record(war, rm.getString("Repairresult.main"), rm
											.getString("Repairresult.Failed"), 3);
									logger.info(rm.getString("log.p11RepairresultFailed"));
									dataModel.addList(j++, r);
									logger.info(rm.getString("log.p11RepairReturn")
											+ returnRepairPKCS11Module);
									flag_CheckFile = false;
								}

							}
						}
						else
						{
							// When the install check fails with this code, only a failure row is
							// added and neither flag changes.
							if(Integer.toHexString(returnPKCS11ModuleCheck).equals("7000007"))
							{
								// 动态库不能加载
								r = new Record(wro, rm.getString("ModuleStatus.main"),
										rm.getString("err.loadlib"), 1);
								logger.info(rm.getString("log.p11StatusFailed3"));
								dataModel.addList(j++, r);
							}
							else
							{
								// 返回错误码
								r = new Record(wro, rm.getString("ModuleStatus.main"),
										rm.getString("err.getconfig"), 1);
								logger.info(rm.getString("log.p11StatusFailed"));
								dataModel.addList(j++, r);
								// For any other failure a repair is still tried when IsInstalled
								// is not 1, which includes a value the failed call left at 0.
								if (IsInstalled.getValue() != 1)
								{
									int returnRepairPKCS11Module = getInstance()
											.RepairPKCS11Module(IsRepaired);
	
									if (returnRepairPKCS11Module == 0)
									{
										if (IsRepaired.getValue() == 1)
										{
											r = new Record(suc, rm.getString("Repairresult.main"),
													rm.getString("Repairresult.OK"), 0);
											logger.info(rm.getString("log.p11RepairresultOK"));
											dataModel.addList(j++, r);
	
											// 返回0，表示不能修复
										}
										else
										{
											r = new Record(war, rm.getString("Repairresult.main"),
													rm.getString("Repairresult.Failed"), 3);
											logger.info(rm.getString("log.p11RepairresultFailed"));
											dataModel.addList(j++, r);
											flag_CheckFile = false;
										}
										// 返回错误码
									} else if(Integer.toHexString(returnRepairPKCS11Module).equals("7000007"))
									{
										r = new Record(wro, rm.getString("Repairresult.main"), rm
												.getString("err.loadlib"), 1);
										logger.info(rm.getString("log.p11RepairresultFailed2"));
										dataModel.addList(j++, r);
										flag_CheckFile = false;
									}
									else
									{
										r = new Record(war, rm.getString("Repairresult.main"),
												rm.getString("Repairresult.Failed"), 3);
										logger.info(rm.getString("log.p11RepairresultFailed"));
										dataModel.addList(j++, r);
										logger.info(rm.getString("log.p11RepairReturn")
												+ returnRepairPKCS11Module);
										flag_CheckFile = false;
									}
								}
							}
						}

						

						// Step 2 moves the bar to 30-39.
						progressbar.setValue(30 + random.nextInt(10));

					}
					else if (i == 1)
					{
						// Get system property
						r = new Record(new ImageIcon(), rm.getString("JVM.main"), "", 2);
						// Step 1: Java runtime details. Each property row is added only when the
						// property is non-null and non-empty.
						logger.info(rm.getString("log.JVMmain"));
						dataModel.addList(j++, r);
						String javaVersion = System.getProperty("java.version");

						if (javaVersion != null && !javaVersion.equals(""))
						{
							r = new Record(suc, rm.getString("JVM.Version"), javaVersion, 0);
							logger.info(rm.getString("log.JVMVersion") + javaVersion);
							dataModel.addList(j++, r);
						}
						// Get system property
						String javaHome = System.getProperty("java.home");

						if (javaHome != null && !javaHome.equals(""))
						{
							r = new Record(suc, rm.getString("JVM.JavaHome"), javaHome, 0);
							logger.info(rm.getString("log.JVMHome") + javaHome);
							dataModel.addList(j++, r);
						}
						// Get system property
						String javaClassPath = System.getProperty("java.class.path");

						if (javaClassPath != null && !javaClassPath.equals(""))
						{
							r = new Record(suc, rm.getString("JVM.JavaClasspath"), javaClassPath, 0);
							logger.info(rm.getString("log.JVMClasspath") + javaClassPath);
							dataModel.addList(j++, r);
						}

						// Loading the PKCS#11 library through JNA checks that it can be loaded. An
						// UnsatisfiedLinkError adds a failure row and clears flag, and the
						// remaining steps still run.
						try
						{
							// 加载PKCS11模块
							Native.loadLibrary(
									System.getProperty("usbkey.lib.dir", "/usr/lib/WatchData/ProxKey/lib") + "/libwdpkcs_SignatureP11.so", PKCS11Lib.class);
							r = new Record(suc, rm.getString("JVM.p11ModuleOK"), rm
									.getString("warning.OK"), 0);
							logger.info(rm.getString("log.P11ModuleOK"));
							dataModel.addList(j++, r);

						}
						catch (UnsatisfiedLinkError e)
						{
							r = new Record(wro, rm.getString("JVM.p11ModuleOK"), rm
									.getString("JVM.p11ModuleFailed"), 1);
							logger.info(rm.getString("log.P11ModuleFailed"));
							dataModel.addList(j++, r);
							flag = false;
						}

						// Step 1 moves the bar to 20-29.
						progressbar.setValue(20 + random.nextInt(10));
					}

					// Each finished step hands the refresh to the event thread. Steps that leave
					// through continue or break skip this line.
					SwingUtilities.invokeLater(tableRefresh);
				}
				// After the last step or a break: beep, re-enable the start button, and replace
				// the checking animation with a still icon.
				Toolkit.getDefaultToolkit().beep();
				// Checked button enabled
				startButton.setEnabled(true);
				statusIconLabel.setIcon(new ImageIcon(getClass().getResource("/snap101.png")));

				// Ends the while loop, so each thread performs exactly one run.
				flag = false;
			}
			// Interrupts the thread held in the frame's stepper field. During the first run, that
			// is this same thread.
			stepper.interrupt();
		}
	}

	/**
	 * Builds the undecorated window: a gradient banner with a close icon, a status area with the
	 * progress bar and the buttons, the scrolling results table and a gradient footer with the
	 * version text. It then shows the window, attaches the log file and starts the first run with
	 * the start button disabled.
	 */
	public ProxKeyTokenDiagnose()
	{

		// Gui Setting
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		URL url = ProxKeyTokenDiagnose.class.getResource("/logo.png");
		ImageIcon img = new ImageIcon(url);
		setIconImage(img.getImage());

		setTitle(rm.getString("title.APP"));

		// With no system title bar, the close icon and the frame's drag listeners below take over
		// closing and moving the window.
		setUndecorated(true);
		Container pane = getContentPane();

		GradientPanel up = new GradientPanel(light, dark);
		up.setPreferredSize(new Dimension(750, 100));
		up.setLayout(new BorderLayout(0, 0));
		up.setOpaque(true);

		Icon bannerIcon = new ImageIcon(getClass().getResource("/11.jpg"));
		JLabel bannerLabel = new JLabel(bannerIcon);
		JLabel bannerPad = new JLabel(" ");
		JPanel upNorth = new JPanel();
		upNorth.setOpaque(false);
		upNorth.setLayout(new BorderLayout());
		up.setOpaque(true);
		JPanel close = new JPanel();
		close.setLayout(new BorderLayout());
		close.setOpaque(false);

		Icon closeIcon = new ImageIcon(getClass().getResource("/close1.png"));
		JLabel closeLabel = new JLabel(closeIcon);
		close.add(closeLabel, BorderLayout.EAST);
		up.add(close, BorderLayout.NORTH);

		upNorth.add(bannerPad, BorderLayout.WEST);
		upNorth.add(bannerLabel, BorderLayout.EAST);
		up.setBorder(BorderFactory.createBevelBorder(20));
		up.add(upNorth, BorderLayout.WEST);
		pane.add(up, BorderLayout.NORTH);

		JPanel center = new JPanel();
		center.setLayout(new BorderLayout());
		center.setBorder(BorderFactory.createLineBorder(light, 2));
		JPanel centerNorth = new JPanel();
		centerNorth.setLayout(new BorderLayout());
		centerNorth.setBackground(Color.white);

		Icon checkingIcon = new ImageIcon(getClass().getResource("/Checking.gif"));
		// Starts with the animated checking image because the first run begins at the end of this
		// constructor.
		statusIconLabel = new JLabel(checkingIcon);

		centerNorth.add(statusIconLabel, BorderLayout.WEST);
		JPanel centerNorthRight = new JPanel();
		centerNorthRight.setBorder(BorderFactory.createLineBorder(Color.white, 10));
		centerNorthRight.setBackground(Color.white);
		centerNorthRight.setLayout(new BorderLayout(20, 10));
		JPanel centerNorthRightUp = new JPanel();
		centerNorthRightUp.setLayout(new BorderLayout());
		centerNorthRightUp.setBackground(Color.white);
		statusLabel = new JLabel(rm.getString("lab4.tip1"));
		statusLabel.setFont(new Font("Arial", Font.PLAIN, 10));
		statusLabel.setForeground(new Color(21, 71, 117));
		centerNorthRightUp.add(statusLabel, BorderLayout.WEST);
		JPanel centerNorthRightDown = new JPanel();
		centerNorthRightDown.setLayout(new BorderLayout());
		centerNorthRightDown.setBackground(Color.white);
		detailLabel = new JLabel("");
		detailLabel.setFont(new Font("Arial", Font.PLAIN, 10));
		detailLabel.setForeground(new Color(21, 71, 117));
		centerNorthRightDown.add(detailLabel, BorderLayout.WEST);
		JPanel centerNorthRightCenter = new JPanel();
		centerNorthRightCenter.setBackground(Color.white);
		// Range 0 to 100, which matches the values the worker sets for each step.
		progressbar = new JProgressBar();

		progressbar.setOrientation(JProgressBar.HORIZONTAL);
		progressbar.setMinimum(0);
		progressbar.setMaximum(100);
		progressbar.setValue(0);
		progressbar.setStringPainted(false);
		progressbar.setPreferredSize(new Dimension(350, 27));
		progressbar.setBorderPainted(true);
		progressbar.setBackground(Color.white);
		centerNorthRightCenter.add(progressbar);

		startButton = new JButton(rm.getString("button.start"));
		// Start handler, run on the event thread: show the checking image, clear the old rows,
		// disable the button and start a new worker.
		ActionListener actionListener = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				statusIconLabel.setIcon(new ImageIcon(getClass().getResource("/Checking.gif")));
				dataModel.removeList();
				// After clearing, the model is set on the table again and the table repainted, so
				// the previous run's rows disappear before the new run adds any.
				if (dataModel.getAl().size() == 0 && dataModel.getAl() != null)
				{
					table.setModel(dataModel);
					table.repaint();
				}
				startButton.setEnabled(false);
				// Each click starts a new DiagnosisTask. The button stays disabled until that run
				// re-enables it, so only one run is active at a time.
				Thread stepper = new DiagnosisTask(progressbar);
				stepper.start();

			}
		};

		startButton.addActionListener(actionListener);

		startButton.setBackground(dark);
		startButton.setPreferredSize(new Dimension(180, 25));
		startButton.setFont(font);

		startButton.setForeground(Color.white);

		centerNorthRightCenter.add(startButton);

		JButton exitButton = new JButton(rm.getString("button.exit"));
		exitButton.setFocusable(false);
		exitButton.setBackground(dark);
		exitButton.setPreferredSize(new Dimension(80, 25));
		exitButton.setFont(font);
		exitButton.setForeground(Color.white);

		// Clicking exit disposes the window and ends the process with status 0.
		exitButton.addMouseListener(new MouseListener()
		{
			public void mouseClicked(MouseEvent arg0)
			{
				dispose();
				// This interrupts the thread created at construction. Threads started by the button
				// are not referenced here, and System.exit ends them all.
				stepper.interrupt();
				System.exit(0);
			}

			public void mouseEntered(MouseEvent arg0)
			{

			}

			public void mouseExited(MouseEvent arg0)
			{
			
			}

			public void mousePressed(MouseEvent arg0)
			{
				
			}

			public void mouseReleased(MouseEvent arg0)
			{

		
			}

		});

		centerNorthRightCenter.add(exitButton);

		centerNorthRight.add(centerNorthRightUp, BorderLayout.NORTH);
		centerNorthRight.add(centerNorthRightCenter, BorderLayout.CENTER);
		centerNorthRight.add(centerNorthRightDown, BorderLayout.SOUTH);
		centerNorth.add(centerNorthRight, BorderLayout.CENTER);
		center.add(centerNorth, BorderLayout.NORTH);

		// Table layout: 60-pixel rows, no grid lines or header, a fixed 60-pixel first column, and
		// a second column between 200 and 360 pixels wide.
		table.setPreferredScrollableViewportSize(new Dimension(200, 275));
		table.setShowHorizontalLines(false);
		table.setShowVerticalLines(false);
		table.setRowHeight(60);
		table.setRowMargin(10);
		table.setTableHeader(null);
		TableColumn firstColumn = table.getColumnModel().getColumn(0);
		firstColumn.setPreferredWidth(60);
		firstColumn.setMaxWidth(60);
		firstColumn.setMinWidth(60);
		TableColumn secColumn = table.getColumnModel().getColumn(1);
		secColumn.setPreferredWidth(300);
		secColumn.setMaxWidth(360);
		secColumn.setMinWidth(200);
		table.setFont(new Font("Times New Roman", Font.PLAIN, 12));

		// The vertical scroll bar is always shown and the horizontal one never, so rows scroll
		// only vertically.
		centerSouth = new JScrollPane(table, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		centerSouth.getViewport().setBackground(Color.white);
		centerNorth.add(centerSouth, BorderLayout.SOUTH);

		pane.add(center, BorderLayout.CENTER);

		centerSouth.getViewport().setViewSize(new Dimension(200, 266));
		jsb = centerSouth.getVerticalScrollBar();

		GradientPanel down = new GradientPanel(light, dark);
		down.setLayout(new BorderLayout());
		JLabel versionPad = new JLabel("   ");
		JLabel versionLabel = new JLabel(rm.getString("version.main"));

		versionLabel.setFont(font);
		versionLabel.setForeground(Color.white);
		down.setPreferredSize(new Dimension(750, 30));
		down.add(versionPad, BorderLayout.WEST);
		down.add(versionLabel, BorderLayout.CENTER);
		pane.add(down, BorderLayout.SOUTH);

		// Together with the motion listener below, this lets the undecorated frame be dragged.
		// Example: a press at (100, 20) and a drag event at (130, 25) move the window 30 pixels
		// right and 5 down. Because the frame moves with the cursor, later events again report
		// about (100, 20).
		addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				isDraging = true;
				pressX = e.getX();
				pressY = e.getY();

			}

			@Override
			public void mouseReleased(MouseEvent e)
			{

				isDraging = false;
			}

		});

		addMouseMotionListener(new MouseMotionAdapter()
		{
			@Override
			public void mouseDragged(MouseEvent e)
			{
				if (isDraging)
				{
					int left = getLocation().x;
					int top = getLocation().y;
					setLocation(left + e.getX() - pressX, top + e.getY() - pressY);
				}
			}
		});

		// Fixed 780 by 520 window, centred on the screen by setLocationRelativeTo(null) and shown
		// before the first run starts.
		setSize(780, 520);
		setLocationRelativeTo(null);
		setVisible(true);

		// The close icon ends the program the same way as the exit button, and it swaps between
		// two images while the cursor hovers over it.
		closeLabel.addMouseListener(new MouseListener()
		{

			public void mouseClicked(MouseEvent arg0)
			{
				dispose();
				stepper.interrupt();
				System.exit(0);
			}

			public void mouseEntered(MouseEvent arg0)
			{
				Icon icon = new ImageIcon(getClass().getResource("/close2.png"));
				closeLabel.setIcon(icon);
			}

			public void mouseExited(MouseEvent arg0)
			{
				Icon icon = new ImageIcon(getClass().getResource("/close1.png"));
				closeLabel.setIcon(icon);
			}

			public void mousePressed(MouseEvent arg0)
			{
			
			}

			public void mouseReleased(MouseEvent arg0)
			{
				
			}

		});

		// Appends to the same log file across runs and launches. An IOException is printed, and
		// the diagnosis still runs without the file handler.
		try
		{
			// Logging
			fh = new FileHandler("//tmp//ProxKey.log", true);

			// INFO level, matching the logger.info calls used for every log line in this file.
			fh.setLevel(Level.INFO);
			fh.setFormatter(new BBFormatter());
			logger.addHandler(fh);

		}
		catch (IOException e1)
		{
			e1.printStackTrace();
		}
		// The button stays disabled until the run started here finishes and re-enables it.
		startButton.setEnabled(false);
		stepper.start();

	}

	/**
	 * Prints the class path and creates the frame, whose constructor shows the window and starts
	 * the first run.
	 */
	public static void main(String[] args)
	{
		System.out.println(System.getProperty("java.class.path"));
		new ProxKeyTokenDiagnose();

	}
}
