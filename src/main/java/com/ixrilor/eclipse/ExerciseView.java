/*
 * Lets a user sign in to a course server, pick a course, section and program, read its
 * description, drag a workspace project into a submission list and submit it for evaluation.
 * createPartControl shows the login form. A successful login replaces it with three tabs whose
 * header combos start Jobs that call the proxy and hand results back to the UI thread through
 * syncExec or asyncExec. Fields like courseid, cmid and the file maps hold the current choice.
 * Timed assessments run countdown and polling threads steered by shared boolean flags, and each
 * login attempt first prepares a certificate keystore.
 */
package com.ixrilor.eclipse;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.fieldassist.AutoCompleteField;
import org.eclipse.jface.fieldassist.TextContentAdapter;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.part.ViewPart;
import org.json.simple.JSONObject;
import org.osgi.framework.Bundle;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

public class ExerciseView extends ViewPart {
	final static String IMAGE_ID = "my.image";
	/**
	 * Public and static, so one value is shared by every instance. The submission result handler
	 * shows it as the grade, with a success dialog, whenever it is non-null at that moment.
	 */
	public static String gradeval = null;
	public static final String ID = "com.ixrilor.eclipse.ExerciseView";
	private TabFolder tabFolder;
	private Composite required;
	private Composite submission;
	private TabItem descriptionTab;
	private TabItem resultTab;
	private TabItem submissionTab;
	/**
	 * Created anew on each login click for the normalized server URL and given a back-reference to
	 * this view through its Exercise field. Every later server call in the view goes through the
	 * current instance.
	 */
	private VPLExerciseProxy proxy;

	/**
	 * The Job most recently scheduled by a combo, load or submit action.
	 * checkBackgroundJobUnfinished treats it as running while its result is still null, which
	 * blocks Remove and Submit.
	 */
	private Job backgroundJob = null;

	private Browser descriptionBrowser;
	/**
	 * Keyed by absolute file-system path as found by addDirectory, so Remove can drop every file
	 * under a dropped folder by prefix. The values are the workspace files whose contents
	 * submitSolution sends.
	 */
	private Map<String, IFile> submissionFilesByName = new HashMap<>();
	/**
	 * Keyed by the caption shown in the required files list. The value pairs the file name with
	 * its given contents, and createTempFileForDrag reads both when a caption is dragged out.
	 */
	private Map<String, Map.Entry<String, String>> reqFilesByCaption = new HashMap<>();

	private List submissionBox;

	private Composite viewPartParent;
	private Browser resultBrowser;
	private List reqFilesBox;
	private Label reqFilesLabel;

	private Composite headerPart;
	private Composite headerPart2;
	private Composite headerPart3;
	private GridData reqFilesLabelLayoutData;
	private Composite loginPanel;
	private Composite browserBorder;
	private Label 	usernameLabel;
	private Label 	passwordLabel;
	private Label 	urlLabel;
	private Label 	courseLabel;
	private Label 	activityLabel;
	private Label 	gradeLabel;
	private Label 	Load;
	private Text 	server;
	private Text 	username;
	private Text 	password;
	private Label 	gradeT;
	private int 	userid;
	/**
	 * courseid, sectionid and cmid stay 0 until a combo choice resolves them. Submission is
	 * refused while courseid or cmid is 0, and clear_alldata puts all three back to 0.
	 */
	private int 	courseid;
	private int 	sectionid;
	private int 	cmid;
	private int 	grade;
	/**
	 * From fetchGrade. Element 0 is parsed as the grade, with -1 shown as No Attempts, and element
	 * 1 is the result HTML shown in the Evaluation Result tab.
	 */
	private String[] score;
	/**
	 * Set to "java" by updateTaskInfo only when every required file name has java after its first
	 * dot; otherwise null. It is passed along with the submission.
	 */
	private String projecttype = null;
	String selectedCourseName;
	String selectedActivityName;
	String selectedSectionName;
	private String ixrilorToken;
	private String user_name;
	private Button login;
	private Button dummy;
	private Button user;
	private Button logout;
	private Button download;
	private Combo courseDropDown;
	private Combo activityDropDown;
	/**
	 * Map ids to display names. The combos show the names, and VPLExerciseProxy.getKeyFromValue
	 * turns a chosen name back into its id.
	 */
	private Map<Integer, String> courseList;
	private Map<Integer, String> activityList;
	private Map<Integer, String> sectionList;
	/**
	 * Activity id to completion status from the server; fetch_activity marks statuses 1 and 2 as
	 * completed.
	 */
	private Map<Integer, Integer> completedlist = null;
	/**
	 * Each list holds one entry, the value last saved in the preferences, which becomes the only
	 * autocomplete suggestion for its field.
	 */
	private final ArrayList<String> users = new ArrayList<>();
	private final ArrayList<String> urls = new ArrayList<>();
	/**
	 * Required file names in the order received, with duplicates dropped. While it is non-empty,
	 * only one project may be dropped and the Submission tab shows the required files list.
	 */
	private Set<String> reqfile = new LinkedHashSet<>();
	/**
	 * Last path segments of dropped files, checked by the drop handler to warn about duplicate
	 * names. Remove trims it and every reset clears it.
	 */
	private ArrayList<String> submissionfile = new ArrayList<>();
	/**
	 * Static, so every instance logs through the same logger; UserloginPanel attaches a file
	 * handler to it.
	 */
	private static Logger logger = Logger.getLogger("MyLog");
	public Map<String, String> requiredFiles = new HashMap<>();
	public Map<String, String> savedFiles = new HashMap<>();
	private Label sectionLabel;
	private Combo sectionDropDown;
	/**
	 * Epoch seconds at construction, used to name this instance's log file. After the first panel
	 * build the file exists, so rebuilding the login panel does not attach a second handler.
	 */
	private long time = Instant.now().getEpochSecond();
	/**
	 * Copied from the loaded program's info in updateTaskInfo and sent with each submission.
	 */
	private int maxexetime ;
	private Button submitButton;
	private Button timer;

	/**
	 * Seconds left in a timed assessment, static and so shared across instances.
	 * updateAssessmentTimer sets it and each countdown tick lowers it by one.
	 */
	static int timerValue=0;
	/**
	 * Seconds until a timed assessment starts, read from the server and lowered once per tick of
	 * the instruction countdown.
	 */
	static int Instructiontimer=0;
	/**
	 * When true, the countdown thread exits on its next tick and Submit does nothing. It is set at
	 * logout, when time runs out and when the poller sees the assessment closed or paused.
	 */
	private boolean stoploop=false;
	/**
	 * Ends the poller thread on its next wake-up; user_polling clears it when a new poller starts.
	 */
	private boolean stoppolling = false;
	/**
	 * Whether the current course runs under a timer, as last reported by coursetimer_available.
	 */
	private boolean coursetimer_available=false;
	/**
	 * Once true, loading another program does not start a second countdown and poller.
	 */
	private boolean Iagree=false;
	/**
	 * While true, the countdown thread exits at its next tick; it becomes false only when a timed
	 * assessment may start.
	 */
	private boolean dontshowtimer=true;
	/**
	 * False while the poller has the assessment closed or paused; the poller uses the change back
	 * to true to resume.
	 */
	private boolean unlocked =true;
	/**
	 * Assessment instruction text with its token placeholder filled in, shown beside the
	 * instruction countdown.
	 */
	private String instruction="";
	/**
	 * These three flags coordinate getAndSetInstructionTimerValue with the instruction countdown
	 * thread; breaknow ends that thread's loop.
	 */
	protected boolean onlyonce=true;
	protected boolean instructionloop=false;
	protected boolean breaknow=false;

	/**
	 * The keytool command last written by createjksScript. The login handler logs it when the
	 * keystore cannot be created, so it can be run by hand.
	 */
	private static String Keystorecmd="";
	/**
	 * Last response of the status poller, read for its completed, lock and message keys.
	 */
	public JSONObject userPoll=null;
	private Label usertokenLabel;
	private Button optionLabel;
	private Text usertoken =null;
	/**
	 * While true, the login form gets an extra row for a login token as an alternative to username
	 * and password.
	 */
	private boolean tokenbasedlogin=true;

	/**
	 * This is a callback that will allow us to create the viewer and initialize it.
	 */
	public void createPartControl(Composite parent) {
		// Kept so the login panel and the tab folder can be rebuilt on this parent after logout or
		// a failed login.
		viewPartParent = parent;

		try {
			UserloginPanel();
		} catch (FileNotFoundException | UnsupportedEncodingException e) {
			e.printStackTrace();
		}

	}
	/**
	 * Builds the login form in a three-column grid. Every row starts with an invisible Dummy
	 * button, so labels land in the second column and fields in the third. Called at start-up and
	 * again, after the old panel is disposed, whenever a login fails or the user logs out.
	 */
	public void UserloginPanel() throws FileNotFoundException, UnsupportedEncodingException  {

		loginPanel=new Composite(viewPartParent, SWT.NONE);
		loginPanel.setSize(250,500);
		GridLayout loginPanelLayout=new GridLayout();
		loginPanelLayout.numColumns = 3;
		loginPanel.setLayout(loginPanelLayout);
		// Configuration-scope preferences: key r1 under node1 holds the last server URL and key r2
		// under node2 the last username, with "default" returned when nothing was saved. The read
		// and write handles refer to the same two nodes.
		Preferences preferences = ConfigurationScope.INSTANCE.getNode("ixrilor.preferences.login");
        Preferences read1 = preferences.node("node1");
        Preferences read2 = preferences.node("node2");
        Preferences write1 = preferences.node("node1");
        Preferences write2 = preferences.node("node2");

//		Dummy Button
		dummy = new Button(loginPanel, SWT.NONE);
		dummy.setText("Dummy");
		// Hidden controls still take their grid cell, which is what keeps the columns aligned.
		dummy.setVisible(false);

//		URL Label
		urlLabel = new Label(loginPanel,SWT.NONE);
		urlLabel.setText("Server URL");
//		URL Text box
		server = new Text(loginPanel, SWT.BORDER);
		urls.clear();
		// Only the last saved URL becomes a suggestion.
		urls.add(read1.get("r1", "default"));
		String[] url = urls.toArray(new String[urls.size()]);
		System.out.println("Array List URL "+ read1.get("r1", "default"));
		new AutoCompleteField(server, new TextContentAdapter(),url);

		// Invisible button, hint button and invisible button fill one full row of three cells.
		if(tokenbasedlogin) {
			dummy = new Button(loginPanel, SWT.NONE);
			dummy.setText("Dummy");
			dummy.setVisible(false);
			optionLabel = new Button(loginPanel, SWT.NONE);
			optionLabel.setText("Provide either Username, Password / Login Token");
			optionLabel.setVisible(true);
			dummy = new Button(loginPanel, SWT.NONE);
			dummy.setText("Dummy");
			dummy.setVisible(false);
		}
		dummy = new Button(loginPanel, SWT.NONE);
		dummy.setText("Dummy");
		dummy.setVisible(false);
//		Username Label
		usernameLabel = new Label(loginPanel,SWT.NONE);
		usernameLabel.setText("Username");
//		Username Text box
		username = new Text(loginPanel, SWT.BORDER);
		users.clear();
		users.add(read2.get("r2", "default"));
		String[] user = users.toArray(new String[users.size()]);
		new AutoCompleteField(username, new TextContentAdapter(),user);
		// The login handler only puts values and does not flush, so this flush writes out whatever
		// the previous login click stored.
		try {
            preferences.flush();
        } catch (BackingStoreException e1) {
            e1.printStackTrace();
        }

//		Dummy Button
		dummy = new Button(loginPanel, SWT.NONE);
		dummy.setText("Dummy");
		dummy.setVisible(false);
//		Password Label
		passwordLabel = new Label(loginPanel,SWT.NONE);
		passwordLabel.setText("Password");
//		Password Text box
		password = new Text(loginPanel, SWT.PASSWORD | SWT.BORDER);
		if(tokenbasedlogin) {
			dummy = new Button(loginPanel, SWT.NONE);
			dummy.setText("Dummy");
			dummy.setVisible(false);
			usertokenLabel = new Label(loginPanel,SWT.NONE);
			usertokenLabel.setText("Login Token");
			usertoken = new Text(loginPanel, SWT.BORDER);
		}

		// Two invisible buttons push Login into the third column; Load then starts the next row.
		dummy = new Button(loginPanel, SWT.NONE);
		dummy.setText("Dummy");
		dummy.setVisible(false);
		dummy = new Button(loginPanel, SWT.NONE);
		dummy.setText("Dummy");
		dummy.setVisible(false);
//		Login Button
		login = new Button(loginPanel, SWT.NONE);
		login.setText("Login");
//		Loading Label
		Load = new Label(loginPanel, SWT.NONE);
		Load.setText("");
		Load.setVisible(true);
//		BUILDING LAYOUTS
//		Label Layouts
		GridData gridData1 = new GridData();
		GridData gridData2 = new GridData();
		GridData gridData3 = new GridData();
		GridData gridData8 = new GridData();
		GridData gridData9 = new GridData();
		gridData1.widthHint=60;
		gridData2.widthHint=60;
		gridData3.widthHint=100;
		gridData8.widthHint=100;
		gridData9.widthHint=100;
		urlLabel.setLayoutData(gridData1);
		usernameLabel.setLayoutData(gridData2);
		if(tokenbasedlogin) {
			usertokenLabel.setLayoutData(gridData3);
		}
		Load.setLayoutData(gridData8);
//		Text Box Layouts
		GridData gridData4 = new GridData();
		GridData gridData5 = new GridData();
		GridData gridData6 = new GridData();
		GridData gridData7 = new GridData();
		GridData gridData10 = new GridData();
		gridData4.widthHint=180;
		gridData5.widthHint=180;
		gridData6.widthHint=180;
		gridData10.widthHint=180;
		gridData7.widthHint=70;
		server.setLayoutData(gridData4);
		username.setLayoutData(gridData5);
		password.setLayoutData(gridData6);
		if(tokenbasedlogin) {
			usertoken.setLayoutData(gridData10);
		}
		login.setLayoutData(gridData7);

		server.setFocus();
		viewPartParent.layout();
		try {
			// Log files go to a folder under the working directory, one per instance, named after
			// time. The existence check keeps panel rebuilds from attaching the same file twice.
			String path = System.getProperty("user.dir") + "/plugins/tekstaclog";
			File tmp = new File(path+"/"+time+"-ixrilorPlugin.log");
			if (!tmp.exists()) {
				File dir=new File(path);
				dir.mkdirs();
				FileHandler fh = new FileHandler(path+"/"+time+"-ixrilorPlugin.log");
				logger.addHandler(fh);
				SimpleFormatter formatter = new SimpleFormatter();
				fh.setFormatter(formatter);
				logger.info("NEW LOG");
			}
		}catch(SecurityException e) {
			logger.info("Security Exception "+e);
		} catch (IOException e) {
			logger.info("IOException"+e);
		}


//		Button ActionLisners
//		Login Button on Click On Action Performed

		login.addSelectionListener(new SelectionAdapter() {
			// Handles a login click. It resets the timer state, makes sure the certificate
			// keystore exists, normalizes the URL, then signs in with username and password or
			// with a token. On success the panel is replaced by the tabs; on a failure an error is
			// shown and the panel is rebuilt.
			public void widgetSelected(SelectionEvent e) {
				user_name = username.getText();
				// Cleared first so a token from an earlier session never counts as a successful
				// login.
				ixrilorToken = null;
				write1.put("r1", server.getText());
				write2.put("r2", user_name);
				// Assessment state from a previous session is reset before the new login.
				timerValue=0;
				stoploop=false;
				dontshowtimer=true;

				coursetimer_available=false;

				Iagree=false;

				Boolean keystorepresent=false;
				try {
					// executeScript writes the certificate and a keytool script and reports
					// whether the keystore file exists afterwards.
					keystorepresent = executeScript();
					if(!keystorepresent) {
						logger.info("Not able add certificate into Keystore");
						String logfilepath = System.getProperty("user.dir") + "/plugins/tekstaclog" ;
						// Keystorecmd is filled by createjksScript, so it holds the command for
						// this platform.
						if (!Keystorecmd.isEmpty()) {
							String Logdata = "Open your command prompt and run the below command \n" + Keystorecmd;
							logger.info(Logdata);
						}
						showError("Not able add certificate into Keystore,\nMore details at " + logfilepath);
					}
				} catch (InterruptedException e2) {
					e2.printStackTrace();
				}


				String error = null;
				String errormsg = "";
				boolean token_generated = false;
				if (server.getText().length() > 3) {
					String pro1 = "http://";
					String pro2 = "https://";
					String se = server.getText();
					Boolean f1 = se.contains(pro1);
					Boolean f2 = se.contains(pro2);
					if (!(f1 || f2)) {
						se = pro2 + server.getText();
					}
					se = se.replace(" ", "");
					System.out.println(se + "< < < < URL");
					proxy = new VPLExerciseProxy(se);
					proxy.Exercise = ExerciseView.this;
					// Username and password win when the username has more than three characters
					// and the password more than two; otherwise a token longer than five
					// characters is tried. login returns the token, an error and an error message,
					// in that order.
					if (username.getText().length() > 3 && password.getText().length() > 2) {
						String user = username.getText();
						String pass = password.getText();
						String[] Str = proxy.login(user, pass);
						ixrilorToken = Str[0];
						error = Str[1];
						errormsg = Str[2];
					} else if (usertoken != null && usertoken.getText().length() > 5) {
						String user_token = usertoken.getText();
						// A valid token is used directly as the session token.
						token_generated = proxy.validate_token(user_token);
						if (token_generated) {
							ixrilorToken = user_token;
						} else {
							error = "Invalid Token";
						}
					} else {
						showError("Enter a valid username,password / login token");
						Load.setVisible(false);
						loginPanel.dispose();
						try {
							UserloginPanel();
						} catch (FileNotFoundException | UnsupportedEncodingException e1) {
							e1.printStackTrace();
						}
					}
				} else {
					showError("Enter a valid URL");
					Load.setVisible(false);
					loginPanel.dispose();
					try {
						UserloginPanel();
					} catch (FileNotFoundException | UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}
				}
				// On success the user id and the course list are fetched before activitySelection,
				// because createHeaderPart fills the course combo from courseList.
				if (ixrilorToken != null) {
					loginPanel.dispose();
					userid = proxy.fetchUserid(ixrilorToken);
					courseList = proxy.fetchCourses(ixrilorToken, userid);
					activitySelection();

				} else if (keystorepresent) {
					// With the keystore in place, every failure gets this generic message; the
					// specific messages below appear only when the keystore check failed.
					showError("Enter a valid username/password");
					Load.setVisible(false);
					loginPanel.dispose();
					try {
						UserloginPanel();
					} catch (FileNotFoundException | UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}
				} else {
					if (error != null) {
						showError(error);
						logger.info("Token Null Error " + error);
					} else if (errormsg.equals("Could not connect to the server")) {
						// Shown only when the login's error message is exactly this text.
						showError("Invalid URL/Check your internet connection");
					}
					Load.setVisible(false);
					loginPanel.dispose();
					try {
						UserloginPanel();
					} catch (FileNotFoundException | UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}
				}
				}});

	}
	/**
	 * Replaces the login panel with a tab folder holding Description, Submission and Evaluation
	 * Result. The tab listener shows the required files label and list only on the Submission tab,
	 * and only when the program has required files.
	 */
	public void activitySelection() {
		GridLayout layout = new GridLayout();
		viewPartParent.setLayout(layout);
		layout.marginTop = 5;
		layout.marginBottom = 0;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.verticalSpacing = 0;
		// The new session starts with no required files, so the list stays hidden until a program
		// is loaded.
		reqfile.clear();

		tabFolder = new TabFolder(viewPartParent, SWT.MULTI);
		tabFolder.setLayout(new GridLayout());
		tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// The loop order fixes the tab order as Description, Submission, Evaluation Result.
		for (int i = 0; i < 3; i++) {
			if (i == 0) {
				descriptionTab = new TabItem(tabFolder, SWT.NONE);
				descriptionTab.setText("Description");
				descriptionTab.setControl(createDescription(tabFolder));
			} else if (i == 1) {
				submissionTab = new TabItem(tabFolder, SWT.NONE);
				submissionTab.setText("Submission");
				submissionTab.setControl(createSubmission(tabFolder));
			} else {
				resultTab = new TabItem(tabFolder, SWT.NONE);
				resultTab.setText("Evaluation Result");
				resultTab.setControl(createEvaluationResult(tabFolder));
			}

		}
		tabFolder.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				// The tab folder has one selected item at a time, so the first element is the
				// current tab.
				TabItem item = tabFolder.getSelection()[0];
				if (item.getText().equals("Evaluation Result")) {
					reqFilesLabel.setVisible(false);
					reqFilesBox.setVisible(false);
				} else if (item.getText().equals("Description")) {
					reqFilesLabel.setVisible(false);
					reqFilesBox.setVisible(false);
				} else {
					// With no required files, the visibility set by updateTaskInfo is left as it
					// is.
					if (reqfile.size() != 0) {
						reqFilesLabel.setVisible(true);
						reqFilesBox.setVisible(true);
					}
				}

			}
		});

		viewPartParent.layout();
		viewPartParent.addControlListener(new ControlAdapter() {

			public void controlResized(ControlEvent e) {
			}
		});
	}
//Required files component

	private void createRequiredFiles(Composite part) {
		// Builds the required files label and list inside the Submission tab. Dragging captions
		// out of the list hands each one over as a temporary file holding its given contents.
		GridLayout layout = new GridLayout(1, false);
		part.setLayout(layout);
//		Required File Label
		reqFilesLabel = new Label(part, SWT.NONE);
		reqFilesLabel.setText("Required files (files to be added into your submission box)"
				+ "\t\t\t\t\t\t\t\t\t\t\t\t");
		reqFilesLabel.setVisible(false);
		reqFilesLabelLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		reqFilesLabelLayoutData.exclude = true;
		reqFilesLabel.setLayoutData(new GridData());
//		Required File List Box
		reqFilesBox = new List(part, SWT.MULTI | SWT.V_SCROLL | SWT.BORDER);
		GridData reqFilesBoxLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true, 2, /* horizontal span */
				1); /* vertical span */
		reqFilesBox.setLayoutData(reqFilesBoxLayoutData);
		reqFilesBox.setVisible(false);

		DragSource source = new DragSource(reqFilesBox, DND.DROP_MOVE | DND.DROP_COPY | DND.DROP_DEFAULT);
		source.setTransfer(new Transfer[] { FileTransfer.getInstance() });
		source.addDragListener(new DragSourceAdapter() {
			@Override
			public void dragSetData(DragSourceEvent event) {
				String[] selection;
				// Each selected caption is swapped for the path of a fresh temp file. An IO
				// failure is rethrown unchecked and aborts the drag data.
				if (FileTransfer.getInstance().isSupportedType(event.dataType)) {
					selection = reqFilesBox.getSelection();
					for (int i = 0; i < selection.length; i++) {
						try {
							selection[i] = createTempFileForDrag(selection[i]);
						} catch (IOException e) {
							throw new RuntimeException(e);
						}
					}
					event.data = selection;
				}
			}

			@Override
			public void dragFinished(DragSourceEvent event) {
				// Data is null when no transfer was requested. Only the temp files are deleted;
				// the temp directory created for each one stays.
				if (event.data != null) {
					for (String filename : (String[]) event.data)
						try {
							Files.delete(Paths.get(filename));
						} catch (IOException e) {
							System.err.print("Couldn't delete temp file "+filename);
						}
				}
			}
		});
	}

//	Description Tab

	private Control createDescription(Composite tabFolder) {
		// Description tab: the course, section and program header sits above a browser, with
		// JavaScript on, that fills the rest. courseList must already be loaded, as the header
		// fills its course combo from it.
		browserBorder = new Composite(tabFolder, SWT.BORDER);

		browserBorder.setLayout(new GridLayout());

		headerPart = createHeaderPart(browserBorder, courseList);
		headerPart.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		descriptionBrowser = new Browser(browserBorder, SWT.NONE);
		descriptionBrowser.setJavascriptEnabled(true);
		descriptionBrowser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		return browserBorder;
	}

//	Grade Tab

	private Control createEvaluationResult(Composite part) {
		// Evaluation Result tab: a bordered browser whose text comes from the grade fetch, the
		// progress messages and the final feedback of a submission.
		GridLayout partLayout = new GridLayout();
		part.setLayout(partLayout);

		browserBorder = new Composite(part, SWT.BORDER);
		browserBorder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		browserBorder.setLayout(new FillLayout());

		resultBrowser = new Browser(browserBorder, SWT.NONE);
		return browserBorder;
	}

//	Submission Tab

	private Control createSubmission(TabFolder tabFolder2) {
		// Submission tab in two columns: the download button and a hint, the drop list across both
		// columns, the Remove and Submit buttons, then the required files area.
		submission = new Composite(tabFolder2, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		submission.setLayout(layout);
//		Download required and saved files
		download = new Button(submission, SWT.NONE);
		download.setText("Click here to download the Saved/Required Files");
		download.setVisible(true);
		// Saved files are written first, then the required files, each with its own success
		// message.
		download.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				create_folder();
				create_file();
			}
		});
		Label sub = new Label(submission, SWT.TOP);
		sub.setText("Drag and Drop projects only from 'PROJECT EXPLORER' view");
		sub.setForeground(new Color(submission.getDisplay(), new RGB(255, 0, 0)));
//		Drag and drop files in submission
		submissionBox = new List(submission, SWT.MULTI | SWT.SINGLE | SWT.V_SCROLL | SWT.BORDER);
		GridData submissionBoxLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true, 2, /* horizontal span */
				1); /* vertical span */
		submissionBox.setLayoutData(submissionBoxLayoutData);
		// The drop hint image comes from the plug-in bundle and is disposed with the list. It is
		// hidden on drag-enter and put back when Remove empties the list.
		Bundle bundle = Platform.getBundle("ixrilor.eclipse.plugin");
		URL fullPathString = FileLocator.find(bundle, new Path("images/draganddrop.png"), null);
		ImageDescriptor imageDesc = ImageDescriptor.createFromURL(fullPathString);
		Image image = imageDesc.createImage();
		submissionBox.setBackgroundImage(image);
		submissionBox.addDisposeListener(event -> image.dispose());

		DropTarget target = new DropTarget(submissionBox, DND.DROP_MOVE | DND.DROP_COPY | DND.DROP_DEFAULT);
		final FileTransfer fileTransfer = FileTransfer.getInstance();
		target.setTransfer(new Transfer[] { fileTransfer });

		MouseListener onMouseClickText = new MouseListener() {
			@Override
			public void mouseUp(MouseEvent arg0) {
				List lst2 = (List) arg0.widget;
				lst2.setToolTipText("Drap and drop your project here.");
			}
			@Override
			public void mouseDoubleClick(MouseEvent e) {
			}
			@Override
			public void mouseDown(MouseEvent e) {
			}
		};
		submissionBox.addMouseListener(onMouseClickText);
		target.addDropListener(new DropTargetAdapter() {
			// Any drag entering the list is forced to copy.
			public void dragEnter(DropTargetEvent event) {
				event.detail = DND.DROP_COPY;
				submissionBox.setBackgroundImage(null);
			}

			// The first dropped path decides the mode. Plain files are each looked up in the
			// workspace, with warnings for unknown files and duplicate names, and are not put in
			// the list. A folder goes into the list and addDirectory collects its files.
			public void drop(DropTargetEvent event) {
				String[] fileNames = (String[]) event.data;
				String submissionDir = fileNames[0];
				File file = new File(submissionDir);

//				Check if it is a directory or a File
				if (!file.isDirectory()) {
					for (int i = 0; i < fileNames.length; i++) {
						IFile[] iFiles = ResourcesPlugin.getWorkspace().getRoot()
								.findFilesForLocationURI(new File(fileNames[i]).toURI());
						if (iFiles.length == 1) {
							IFile iFile = iFiles[0];
							assert iFile.exists();
							String filename = iFile.getProjectRelativePath().toString();
							String[] separated = filename.split("/");
							// Duplicates are judged by last path segment, so src/Main.java and
							// test/Main.java collide as Main.java.
							boolean contains = submissionfile.contains(separated[separated.length-1]);
							if (contains == false) {
								System.out.println("----------------------------------------");
								System.out.println(filename);
								System.out.println("----------------------------------------");
							} else {
								showWarning(" File already exists in the name "+ separated[separated.length-1]);
							}
						} else if (iFiles.length == 0) {
							showWarning("Can't find " + fileNames[i] + " in workspace");
						}
					}

				} else {
				    // When the program has required files, only one project is allowed and a
				    // second drop is refused; otherwise folders accumulate.
				    if (reqfile.size()!=0)
				    {
					if (submissionBox.getItemCount()==0)
					{
						submissionBox.add(submissionDir);
						addDirectory(submissionDir);
					}
					else
					{
						showError("Only one project can be added");
					}
					}
				    else
				    {
						submissionBox.add(submissionDir);
						addDirectory(submissionDir);
				    }
				}
			}
		});
		Composite part2 = new Composite(submission, SWT.NONE);
		GridLayout layout2 = new GridLayout(3, false);
		part2.setLayout(layout2);
		Button removeButton = new Button(part2, SWT.PUSH);
		removeButton.setText("Remove");
		removeButton.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// Nothing is removed while a job runs. Each selected folder takes with it every
				// file whose key starts with its path plus the separator, so removing /ws/proj
				// drops /ws/proj/src/A.java but keeps /ws/project2/B.java.
				if (!checkBackgroundJobUnfinished()) {
					for (String filename : submissionBox.getSelection()) {
						submissionFilesByName.remove(filename);
						submissionFilesByName.keySet().removeIf(name -> name.startsWith(filename + File.separator));
						String[] separated = filename.split("/");
						submissionfile.remove(separated[separated.length-1]);
					}

					// The selection indices are still valid here because the list itself has not
					// changed yet.
					submissionBox.remove(submissionBox.getSelectionIndices());
					// The remaining files are checked because a file can be deleted from the
					// workspace after it was dropped.
					for (IFile file : submissionFilesByName.values()) {
						if (!file.exists()) {
							showWarning("File " + file.getFullPath().toPortableString() + " doesn't exist anymore");
						} else {
							System.out.println("File name is " + file.getFullPath().toString());
						}
					}
				}
				// Runs even while a job blocks the removal, so the hint is back whenever the list
				// is empty.
				if((submissionBox.getItemCount()==0))
				{
					submissionBox.setBackgroundImage(image);
				}
			}
		});
		submitButton = new Button(part2, SWT.PUSH);
		submitButton.setText("Submit");
		submitButton.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false));
		//Submit on click
		submitButton.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// Submit needs a finished previous job, a non-empty list and a chosen course and
				// program. When stoploop is set, because time ran out or the assessment is paused,
				// the click does nothing.
				if (checkBackgroundJobUnfinished()) {
					return;
				}
				if (!(submissionBox.getItemCount()>0))
				{
					showError("Nothing to submit!\nDrag and Drop your project into the submission box");
				}
				else if (cmid == 0 || courseid ==0) {
					showError("Please choose appropriate Course and Program in the Description view");
				}
				else {
				if(!stoploop)
					{
						submitSolution();
					}

				}
			}});

		// The composite is given the tab's two-column layout instance, and createRequiredFiles
		// then replaces it with a one-column layout.
		required = new Composite(submission, SWT.INHERIT_DEFAULT);
		required.setLayout(layout);
		createRequiredFiles(required);
		return submission;
	}

	/**
	 * Builds the Description tab header and wires its actions. Choosing a course loads its
	 * sections and activities in a Job, and choosing a section loads that section's activities.
	 * Choosing a program fetches its grade and loads its task. Logout tears down the tabs and
	 * returns to login, and the timer button re-checks the assessment timer.
	 */
	private Composite createHeaderPart(Composite parent, Map<Integer, String> courseList) {
//		Header for the Description Tab in the Description and evaluation result widget
		headerPart = new Composite(parent, SWT.NONE);
		headerPart.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		// There are only two children, headerPart2 and headerPart3, so they share one row side by
		// side.
		GridLayout layout = new GridLayout(10, /* number of columns */false); /* make columns equal width */
		layout.marginWidth = 10;
		layout.marginBottom = 0;
		layout.marginTop = 5;
		headerPart.setLayout(layout);

		// headerPart2 holds course and section in its first row and program and grade in the
		// second; headerPart3 holds user and logout, then the timer.
		GridLayout layout2 = new GridLayout(4, false);
		GridLayout layout3 = new GridLayout(2, false);

		headerPart2 = new Composite(headerPart, SWT.NONE);
		headerPart2.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		headerPart2.setLayout(layout2);

		headerPart3 = new Composite(headerPart, SWT.NONE);
		headerPart3.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		headerPart3.setLayout(layout3);

//		Course Label
		courseLabel = new Label(headerPart2, SWT.NONE);
		courseLabel.setText("Select Course");
//		Course Dropdown
		courseDropDown = new Combo(headerPart2, SWT.BORDER | SWT.H_SCROLL);

//		Section Label
		sectionLabel = new Label(headerPart2, SWT.NONE);
		sectionLabel.setText("Select Section");
//		Section Dropdown
		sectionDropDown = new Combo(headerPart2, SWT.BORDER | SWT.H_SCROLL);

//		Activity Label
		activityLabel = new Label(headerPart2, SWT.NONE);
		activityLabel.setText("Select Program");
//		Activity Dropdown
		activityDropDown = new Combo(headerPart2, SWT.BORDER | SWT.H_SCROLL);

//		Grade Label
		gradeLabel = new Label(headerPart2, SWT.NONE);
		gradeLabel.setText("        Grade");

//		Grade Text
		gradeT = new Label(headerPart2, SWT.BORDER);
		gradeT.setText("            --            ");

//		User button
		user = new Button(headerPart3, SWT.PUSH);
		// With a token login, user_name is whatever the username field held, possibly empty.
		user.setText(" Logged in as " + user_name);
		user.setVisible(true);
		user.setEnabled(false);
		user.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
//		Logout Button
		logout = new Button(headerPart3, SWT.NONE);
		logout.setText("    Logout    ");
		logout.setVisible(true);

//		Timer Button
		timer = new Button(headerPart3, SWT.PUSH);
		timer.setText("     Time Left      : --      : --      : --     ");
		timer.setVisible(true);
		timer.setEnabled(true);
		timer.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		//Timer on click
				timer.addSelectionListener(new SelectionAdapter(){
					@Override
					public void widgetSelected(SelectionEvent e)
					{
						getAndSetInstructionTimerValue();
					}
					});
//		Logout button on click
		logout.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// Clears the selection, disposes the header and tabs, and sets the stop flags so
				// the countdown, instruction countdown and poller threads end on their next tick
				// before the login panel is rebuilt.
				clear_alldata();
				headerPart.dispose();
				headerPart2.dispose();
				headerPart3.dispose();
				tabFolder.dispose();
				required.dispose();
				stoploop=true;
        		stoppolling=true;
				breaknow=true;
				try {
					UserloginPanel();
				} catch (FileNotFoundException | UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}

			}
		});
		// Courses appear in map iteration order. select does not fire the selection listener, so
		// courseid stays 0 until the user picks a course.
		for (String course : courseList.values()) {
			courseDropDown.add(course);
		}
		courseDropDown.select(0);
//		OnClick on the Course Dropdown
		courseDropDown.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// A course change resets the selection and file state and shows the description
				// tab before looking up the id.
				timer.setText("Refresh Timer -:-:-:-");
// Reset Logic
				selectedCourseName = courseDropDown.getText();
				clear_alldata();
				tabFolder.setSelection(descriptionTab);
				courseid = (Integer) VPLExerciseProxy.getKeyFromValue(courseList, selectedCourseName);
				if (courseid != 0) {
					backgroundJob = new Job("Fetching Activities") {
						@Override
						protected IStatus run(IProgressMonitor monitor) {
							// The Job runs off the UI thread; add_sections and fetch_activity move
							// their widget work back with syncExec. Passing 1 makes fetch_activity
							// run the assessment timer check first.
							submissionfile.clear();
							sectionList = proxy.fetchSection(ixrilorToken, courseid);
							activityList = proxy.fetchActivities(ixrilorToken, courseid, userid);
							add_sections(sectionList);
							fetch_activity(activityList, 1);
							return Status.OK_STATUS;
						}
					};
					backgroundJob.setPriority(Job.LONG);
					backgroundJob.schedule();
				}
			}
		});
//		OnClick on the Activity dropdown
		activityDropDown.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The check mark prefix of completed programs and the padding of the others are
				// removed to get the plain name, so a checked entry and a padded entry for Loops
				// both give Loops.
				String oldActivityName = activityDropDown.getText();
				selectedActivityName = oldActivityName.replaceAll("\u2714 ", "");
				selectedActivityName = selectedActivityName.trim();
				try {
					// Grade and result text are fetched on the UI thread. On any failure the error
					// is logged and cmid keeps the looked-up value, or its earlier one if the
					// lookup itself failed. The task still loads when cmid is nonzero.
					cmid = (Integer) VPLExerciseProxy.getKeyFromValue(activityList, selectedActivityName);
					System.out.println(cmid);
					score = proxy.fetchGrade(ixrilorToken, courseid, userid, cmid);
					grade = Integer.parseInt(score[0]);
					resultBrowser.setText(score[1]);
					if (grade == -1)
						gradeT.setText("No Attempts");
					else
						gradeT.setText(grade + "");
				} catch (Exception q) {
					System.out.println("Not Graded");
					System.out.println(q);
					add_log("Activity Dropdown "+q);
				}
				if (cmid != 0) {
					System.out.println("LOAD TASK");
					loadTask();
				}
			}
		});
//		OnClick on the Section dropdown
		sectionDropDown.addSelectionListener(new SelectionAdapter() {
			int error = 0;
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Changing the section drops the loaded program and all submission state before
				// the section's activities are fetched.
				String oldSectionName = sectionDropDown.getText();
				selectedSectionName = oldSectionName.trim();
				// Reset Section
				descriptionBrowser.setText("");
				cmid = 0;
				requiredFiles.clear();
				reqFilesBox.removeAll();
				submissionFilesByName.clear();
				submissionBox.removeAll();
				submissionfile.clear();
				// The section id is found by matching the display name. fetch_activity with 0
				// still runs the assessment timer check.
				for (Map.Entry<Integer, String> entry : sectionList.entrySet()) {
					if (selectedSectionName.equals(entry.getValue())) {
						sectionid =  entry.getKey();
						backgroundJob = new Job("Fetching Activities") {
							@Override
							protected IStatus run(IProgressMonitor monitor) {
								try {
									activityList = proxy.fetchActivities_section(ixrilorToken, sectionid, courseid,
											userid

									);
									fetch_activity(activityList, 0);
									error = 0;
								} catch (Exception e) {
									error = 1;
									System.out.println("Error fetching activities");
								}
								return Status.OK_STATUS;
							}
						};
						backgroundJob.setPriority(Job.LONG);
						backgroundJob.schedule();
					}
				}

			}
		});
		return headerPart;
	}

	/**
	 * Writes one required file into its own new temp directory and returns the path. The
	 * normalized target must stay inside that directory, so a name like ../a.txt is refused.
	 * Contents are written as UTF-8.
	 */
	private String createTempFileForDrag(String listCaption) throws IOException {
		String name = reqFilesByCaption.get(listCaption).getKey();
		String data = reqFilesByCaption.get(listCaption).getValue();
		java.nio.file.Path tempDir = Files.createTempDirectory("EclExSys");
		java.nio.file.Path file = tempDir.resolve(name).normalize();
		if (!file.startsWith(tempDir)) {
			throw new IOException("Invalid file name: " + name);
		}
		Files.write(file, data.getBytes(Charset.forName("UTF-8")));
		return file.toString();
	}

	/**
	 * Resets the submission state and shows the known result text. It then fetches the program
	 * info in a Job and hands it to updateTaskInfo on the UI thread with syncExec, which waits for
	 * it.
	 */
	private void loadTask() {
		System.out.println("Inside LoadTask--2 line 915");
		tabFolder.setSelection(descriptionTab);
		descriptionBrowser.setText("Loading ...");

		submissionFilesByName.clear();
		submissionBox.removeAll();
		submissionfile.clear();
		// score is null until a grade fetch has succeeded; the resulting exception is logged here
		// rather than stopping the load.
		try {
			if (score[1] != null) {
				resultBrowser.setText(score[1]);
			} else {
				add_log("Grade is Null");
			}
		} catch (Exception e) {
			add_log("Exception on fetch grade "+e);
		}
		backgroundJob = new Job("Load task") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
					ExerciseInfo info = proxy.fetchInfo(ixrilorToken, cmid);
					viewPartParent.getDisplay().syncExec(new Runnable() {
						@Override
						public void run() {
							updateTaskInfo(info);
						}
					});
				} catch (Exception e) {
					add_log("Load Task"+e);
				}
				return Status.OK_STATUS;
			}
		};
		backgroundJob.setPriority(Job.LONG);
		backgroundJob.schedule();
	}

	/**
	 * Runs on the UI thread. It shows the description with the token filled in, starts the timed
	 * assessment countdown where one applies, and fills the required files list and the project
	 * type.
	 */
	private void updateTaskInfo(ExerciseInfo info) {
		assert (reqFilesByCaption.size() == 0);
		assert (submissionFilesByName.size() == 0);
		assert (reqFilesBox.getItemCount() == 0);
		assert (submissionBox.getItemCount() == 0);
		maxexetime = info.maxexetime;

		// The placeholder __USER__TOKEN in the description is replaced by the session token.
		String with_token =info.getFullDescriptionAsHtml().replaceAll("__USER__TOKEN", ixrilorToken);
		descriptionBrowser.setText(with_token);
		// coursetimer_available is set by getAndSetInstructionTimerValue. The countdown and poller
		// are started while Iagree is false, and Iagree then becomes true, which stops further
		// starts on later program loads.
		if (coursetimer_available) {
			System.out.println("Inside I Agree");
			boolean iagreevalue = proxy.coursetimer_iagree(ixrilorToken, userid, courseid);
			if (Iagree==false) {startCountdown(true); Iagree = true;}
			if (iagreevalue==true) {Iagree = true;}

			updateAssessmentTimer();
		}
		else {
			dontshowtimer=true;
			Iagree=false;
			timer.setText(" -:-:- ");
		}

//Required files Logic
		projecttype = null;
		reqfile.clear();
		requiredFiles.clear();
		for (Map.Entry<String, String> file : info.requiredFiles.entrySet()) {
			// split drops trailing empty strings, so two lines that each end in a newline count as
			// 2. The caption is then cut at the first whitespace, so "Main.java (2 lines given)"
			// becomes Main.java, and a name with a space such as "my notes.txt" becomes "my".
			int lineCount = file.getValue().split("\\r?\\n").length;
			String caption = file.getKey()
					+ " (" + lineCount + " line" + ((lineCount == 1) ? "" : "s")
					+ " given)";
			String[] splited = caption.split("\\s+");
			reqfile.add(splited[0]);
			// Keyed by the text shown in the required files list
			reqFilesByCaption.put(splited[0], file);
			requiredFiles.put(file.getKey(), file.getValue());

		}
		reqFilesBox.removeAll();
		for (String R : reqfile) {
			reqFilesBox.add(R);
		}
		// A name counts as Java when the part after its first dot is java: Main.java counts,
		// a.b.java does not, Main.java.txt does. With three files that all count, projecttype
		// becomes java.
		int filecount = reqFilesBox.getItemCount();
		int fcount = 0;
		for (String R : reqfile) {
			String lt[] = R.split("\\.");
			if (lt.length > 1 && lt[1].equals("java")) {
				fcount++;
			}
		}
		if (fcount == filecount && filecount != 0) {
			projecttype = "java";
		}

		// The label and list are shown only when the program has required files.
		reqFilesLabel.setVisible(info.requiredFiles.size() > 0);
		reqFilesLabelLayoutData.exclude = !reqFilesLabel.getVisible();
		reqFilesBox.setVisible(reqFilesLabel.getVisible());
	}

	/**
	 * Collects, on the UI thread, the contents of every dropped file that still exists, keyed by
	 * workspace path such as /proj/src/Main.java, then submits in a Job. Progress and the final
	 * feedback reach the result browser through asyncExec, as the handler may be called from the
	 * Job's thread.
	 */
	private void submitSolution() {
		resultBrowser.setText("Submitting ...");
		tabFolder.setSelection(resultTab);
		Map<String, String> files = new HashMap<>();
		ArrayList<String> removed = new ArrayList<>();
		for (IFile file : submissionFilesByName.values()) {
			if (file.exists()) {
				files.put(file.getFullPath().toString(), getFileContents(file));
			} else {
				removed.add(file.getFullPath().toPortableString());
			}
		}
		backgroundJob = new Job("Submitting solution") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
					proxy.submit(files, ixrilorToken, cmid,
							projecttype, reqfile, userid, maxexetime, new SubmissionProgressHandler() {
								@Override
								public void onProgress(String message) {
									viewPartParent.getDisplay().asyncExec(new Runnable() {
										@Override
										public void run() {
											resultBrowser.setText(message + " ...");
										}
									});
								}
								@Override
								public void onResult(EvaluationResult result) {
									viewPartParent.getDisplay().asyncExec(new Runnable() {
										@Override
										public void run() {
											resultBrowser.setText(result.getFeedbackAsHtml());
											if (gradeval != null) {
												gradeT.setText(gradeval);
												showSuccess("Successfully submitted!!! Your grade : " + gradeval);
											}
										}
									});
								}
							});
				} catch (Exception e) {
					showError("Submission failed: " + e.getMessage());
				}
				return Status.OK_STATUS;
			}
		};
		backgroundJob.setPriority(Job.LONG);
		backgroundJob.schedule();
	}

	/**
	 * A Job's result stays null until it finishes, so this reports true both while the job waits
	 * to run and while it runs, and it names the job that is in the way.
	 */
	private boolean checkBackgroundJobUnfinished() {
		if (backgroundJob != null && backgroundJob.getResult() == null) {
			showError("Please wait until previous job (" + backgroundJob.getName() + ") finishes");
			return true;
		}
		return false;
	}

	/**
	 * Reads the whole file in its workspace charset. An empty or unreadable file is logged and
	 * gives empty contents.
	 */
	private String getFileContents(IFile file) {
		try {
			try (InputStream stream = file.getContents()) {
				try (Scanner sc = new Scanner(stream, file.getCharset())) {
					sc.useDelimiter("^"); // Reads the whole stream as a single token.
					return sc.next();
				}
			}
		} catch (Exception e) {
			add_log("Exception "+e);
		}
		return "";
	}

	private void showSuccess(String message) {
		MessageDialog.openInformation(viewPartParent.getShell(), "Success", message);
	}

	private void showWarning(String message) {
		MessageDialog.openWarning(viewPartParent.getShell(), "Warning", message);
	}

	public void showError(String message) {
		// Also called from jobs and the monitor socket's thread, while dialogs need the UI thread
		viewPartParent.getDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				MessageDialog.openError(viewPartParent.getShell(), "Error", message);
			}
		});
	}

	/**
	 * Drains a process's output on a separate thread, echoing it to standard output one byte at a
	 * time, which keeps the pipe from filling while the caller waits for the process.
	 */
	public static class InputStreamConsumer implements Runnable {
		private InputStream is;

		public InputStreamConsumer(InputStream is) {
			this.is = is;
		}

		public static void consume(InputStream inputStream) {
			new Thread(new InputStreamConsumer(inputStream)).start();
		}

		@Override
		public void run() {
			int in = -1;
			try {
				while ((in = is.read()) != -1) {
					System.out.print((char) in);
				}
			} catch (IOException exp) {
				exp.printStackTrace();
			}
		}
	}

	/**
	 * Walks a dropped folder recursively and puts each eligible file into submissionFilesByName
	 * under its absolute path. Build and tool folders, paths whose first workspace segment starts
	 * with a dot, and excluded extensions are skipped. getFileForLocation maps each file to its
	 * IFile, so the file must lie in the workspace.
	 */
	public void addDirectory(String submissionDir) {
		File[] faFiles = new File(submissionDir).listFiles();
		final IWorkspace workspace = ResourcesPlugin.getWorkspace();
		if (faFiles != null) {
			for (File file : faFiles) {
				add_log(file.getName());
				if (file.isDirectory()) {
					// Folder names are matched case-insensitively, so Bin and TARGET are skipped
					// as well.
					if (file.getName().equalsIgnoreCase(".settings") || file.getName().equalsIgnoreCase("build")
							|| file.getName().equalsIgnoreCase("bin") || file.getName().equalsIgnoreCase("target")
							|| file.getName().equalsIgnoreCase("node_modules") || file.getName().equalsIgnoreCase("lib")
							|| file.getName().equalsIgnoreCase("assets") || file.getName().equalsIgnoreCase(".mvn"))

					{
						// Build output and tooling folders are skipped
					} else {
						addDirectory(file.getAbsolutePath());
					}
				} else {
					final IPath location = Path.fromOSString(file.getAbsolutePath());
					IFile ifile = workspace.getRoot().getFileForLocation(location);
					String filename = ifile.getFullPath().toString();
					// The leading slash is stripped so the dot test sees the first segment.
					// /.hidden/a.txt gives .hidden/a.txt and is skipped, while /proj/.gitignore
					// gives proj/.gitignore and goes on to the extension check.
					if (filename.startsWith("/")) {
						filename = filename.substring(1);
					}
					if (filename.startsWith(".")) {
						// Hidden files are skipped
					} else {
						try {
							// A file without an extension, such as Makefile, makes
							// getFileExtension return null. The exception lands in the catch below
							// and the file is left out.
							if (ifile.getFileExtension().equalsIgnoreCase("classpath") ||
									ifile.getFileExtension().equalsIgnoreCase("project") ||
									ifile.getFileExtension().equalsIgnoreCase("jar") ||
									ifile.getFileExtension().equalsIgnoreCase("png")	||
									ifile.getFileExtension().equalsIgnoreCase("gif") ||
									ifile.getFileExtension().equalsIgnoreCase("pmd") ||
									ifile.getFileExtension().equalsIgnoreCase("ico") ||
									ifile.getFileExtension().equalsIgnoreCase("jpg") ||
									ifile.getFileExtension().equalsIgnoreCase("md") ||
									ifile.getFileExtension().equalsIgnoreCase("cmd") ||
									ifile.getFileExtension().equalsIgnoreCase("zip"))
										{
									// Excluded file types are not submitted
									}
								else {
								assert ifile.exists();
								submissionFilesByName.put(file.getAbsolutePath(), ifile);
							}
						} catch (Exception e) {
							System.out.println(ifile+"--------------NO Extension File------------");
						}
					}
				}
			}
		}
	}

	public void add_log(String log) {
		logger.info(log);
	}

	public void setFocus() {
	}
	
	/**
	 * Writes each required file as UTF-8 into a RequiredFiles folder under the working directory.
	 * Names that resolve outside that folder, such as ../x.txt, are skipped and logged. The
	 * success message appears if at least one file was written; with no required files nothing is
	 * created.
	 */
	public void create_file() {
		 String path = System.getProperty("user.dir") + "/Ixrilor/RequiredFiles/";
		 Boolean sucess=false;
		 for (Map.Entry<String, String> entry : requiredFiles.entrySet()) {
				String key = entry.getKey();
				String value = entry.getValue();
				File dir=new File(path);
				dir.mkdirs();
				if (!isInsideFolder(dir, new File(path+key))) {
					add_log("Skipping file outside download folder: "+key);
					continue;
				}
			    try
			    {
			    	PrintWriter writer = new PrintWriter(path+key, "UTF-8");
			        writer.print(value);
			        writer.close();
			        sucess=true;
			    }
			    catch (FileNotFoundException e)
			    {
			        e.printStackTrace();
			    }
			    catch (UnsupportedEncodingException e)
			    {
			        e.printStackTrace();
			    }
		 }
			 if (sucess==true) {showSuccess("Required Files has been downloaded at "+path);}

	}

	/**
	 * Fetches the program's saved files and writes them under a folder named after the selected
	 * program, rebuilding each file's subfolders. If the fetch fails, an error is shown and
	 * savedFiles keeps the map from the previous download.
	 */
	protected void create_folder() {
		 String path = System.getProperty("user.dir") + "/Ixrilor/"+selectedActivityName;
		 Boolean sucess=false;
		 try {
			savedFiles = proxy.fetch_saved_data(ixrilorToken, cmid);
		} catch (Exception e) {
			showError("Please select an activity");
		}

     	File dir=new File(path);
		dir.mkdirs();
		 for (Map.Entry<String, String> entry : savedFiles.entrySet()) {
				String key = entry.getKey();
				String value = entry.getValue();
				String path2 = path;
				// A key such as src/pkg/A.java becomes the folder path plus /src/pkg/, with file
				// name A.java.
				String[] separated = key.split("/");
				key=separated[separated.length-1];
				for(int i=0;i<separated.length-1;i++) {
					path2+="/"+separated[i];
				}
				path2+="/";
				// The check runs before any subfolder is created, so a rejected key leaves nothing
				// behind.
				if (!isInsideFolder(dir, new File(path2+key))) {
					add_log("Skipping file outside download folder: "+entry.getKey());
					continue;
				}
				File dirw=new File(path2);
		     	if (!dirw.exists()) {dirw.mkdirs();}
			    try
			    {
			    	PrintWriter writer = new PrintWriter(path2+key, "UTF-8");
			        writer.print(value);
			        writer.close();
			        sucess=true;
			    }
			    catch (FileNotFoundException e)
			    {
			        e.printStackTrace();
			    }
			    catch (UnsupportedEncodingException e)
			    {
			        e.printStackTrace();
			    }
		 }
			 if (sucess==true) {showSuccess("Files has been downloaded at "+path);}
	}

	/**
	 * Canonical paths resolve .. and symbolic links before the comparison. Path.startsWith
	 * compares whole name elements, so /base2/x is not inside /base. A path that cannot be
	 * resolved counts as outside.
	 */
	private static boolean isInsideFolder(File base, File target) {
		try {
			return target.getCanonicalFile().toPath().startsWith(base.getCanonicalFile().toPath());
		} catch (IOException e) {
			return false;
		}
	}
	/**
	 * Picks the platform script: a .bat run through cmd when the OS name contains windows,
	 * otherwise a .sh run through sh. The result is true when the keystore file exists.
	 */
	public static Boolean executeScript() throws InterruptedException {

		String OS = System.getProperty("os.name").toLowerCase();
		 String command = "cmd";
		 Boolean success=false;
		 if (OS.contains("windows")) {
			 success = createjksScript("myscript.bat",command);
	    } else {
	        command = "sh ";
	        success = createjksScript("myscript.sh",command);
	    }
	    return success;
	}
	/**
	 * Writes the keytool command as a script and the embedded certificates as a .crt file into a
	 * certificate folder under the working directory. If keystore.jks is absent, the script is run
	 * and, after a one-second wait, the file's presence decides the result. An existing keystore
	 * gives true at once. Write failures are printed and the steps go on.
	 */
	public static boolean createjksScript(String scriptname,String command) throws InterruptedException {
		String path = System.getProperty("user.dir") + "/Ixrilor/.certificate/";
		// Windows script names get backslash separators, so the quoted paths in the command suit
		// cmd.
		if ( scriptname.contains("bat")) {
		path = System.getProperty("user.dir") + "\\Ixrilor\\.certificate\\";
		}
		Keystorecmd= "keytool -importcert -file \""+path + "ixrilor.crt\" -storepass changeit -keypass changeit -trustcacerts -noprompt -keystore \""
				+ path + "keystore.jks\" -alias \"ixrilor\"";
		try {
			File dir = new File(path);
			dir.mkdirs();
			FileWriter fw = new FileWriter(path +scriptname);
			fw.write(Keystorecmd);
			fw.close();
		} catch (Exception e) {
			System.out.println(e);
		}
		String filecontent = readfile();
		try
        {
            FileWriter fw = new FileWriter(path +"ixrilor.crt");
            fw.write(filecontent);
            fw.close();
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
		File keystoreFile = new File(path+"/keystore.jks");
		boolean exists = keystoreFile.exists();

		logger.info(" Keystore "+exists);
		logger.info("cmd:"+command+path+scriptname);
		System.out.println(keystoreFile.exists());
		if(!exists) {
			if ( scriptname.contains("bat")) {
				addKeystoreWindows(path,command,scriptname);
				}
			else if ( scriptname.contains("sh")) {
				addKeystoreLinux(path,command,scriptname);
				}
			// The one-second wait gives keytool time to write the file before the check.
			Thread.sleep(1000);
			if(!keystoreFile.exists()) {return false;}
			else {return true;}

		}
		else
		{
			System.out.println("FILE ALREADY PRESENT");
		}
		return true;
		}


	/**
	 * Runs cmd /c with the script name in the certificate folder, drains its output on another
	 * thread and waits for it to exit. Failures are printed.
	 */
	private static void addKeystoreWindows(String path,String command,String scriptname) {
		String addons = "";
		if ( scriptname.contains("bat")) {
			addons = "/c";
			}
		ProcessBuilder pb = new ProcessBuilder(command, addons,scriptname);
		pb.directory(new File(path));
		pb.redirectError();

		 Process process;
		try {
			process = pb.start();
			 InputStreamConsumer.consume(process.getInputStream());
			 System.out.println("Exited with " + process.waitFor());
		} catch (IOException | InterruptedException ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * Runs sh with the script's full path, using the command trimmed of its trailing space, and
	 * echoes the output until the stream closes. Returns true in every case; the keystore check in
	 * the caller decides success.
	 */
	private static boolean addKeystoreLinux(String path,String command,String scriptname) {
		Runtime runtime = Runtime.getRuntime();
		try {
			File tmp = new File("\""+path+scriptname+"\"");
			if ( command.contains("sh")) {tmp = new File(path+scriptname);}
			boolean exist = tmp.exists();
			System.out.println(exist);
            Process p1 = runtime.exec(new String[] {command.trim(), tmp.getPath()});
            InputStream is = p1.getInputStream();
            int i=0;
            while( (i = is.read() ) != -1) {
               System.out.print((char)i);
            }
        }catch(IOException ioException) {
            System.out.println(ioException.getMessage() );
        }
		return true;
	}

	/**
	 * Returns the fixed PEM text of several certificate blocks, with CRLF line ends, which
	 * createjksScript writes to the .crt file for import.
	 */
	private static String readfile() {
		String filecontent="-----BEGIN CERTIFICATE-----\r\n" +
        "MIIGNjCCBR6gAwIBAgIJAKcv0qA5QNnwMA0GCSqGSIb3DQEBCwUAMIG0MQswCQYD\r\n" +
        "VQQGEwJVUzEQMA4GA1UECBMHQXJpem9uYTETMBEGA1UEBxMKU2NvdHRzZGFsZTEa\r\n" +
        "MBgGA1UEChMRR29EYWRkeS5jb20sIEluYy4xLTArBgNVBAsTJGh0dHA6Ly9jZXJ0\r\n" +
        "cy5nb2RhZGR5LmNvbS9yZXBvc2l0b3J5LzEzMDEGA1UEAxMqR28gRGFkZHkgU2Vj\r\n" +
        "dXJlIENlcnRpZmljYXRlIEF1dGhvcml0eSAtIEcyMB4XDTIwMDMxODA2MDgwN1oX\r\n" +
        "DTIxMDQwMzE0MzcwMVowOzEhMB8GA1UECxMYRG9tYWluIENvbnRyb2wgVmFsaWRh\r\n" +
        "dGVkMRYwFAYDVQQDDA0qLnRla3N0YWMuY29tMIIBIjANBgkqhkiG9w0BAQEFAAOC\r\n" +
        "AQ8AMIIBCgKCAQEApneI6mn8TJJHT4CxPvme6/YmPWRSTdFFUo8hTt4/AuiWiYtO\r\n" +
        "24+6ZnT3oDx1xfdhjBdu5ozgHKJdo4RgxrIhh8Hi2NhGxNmhx5l6ApuIEsJbzucN\r\n" +
        "WTHat+DGMbgkz5uKz4TszswXygO1ZTSN36Q8ZbcSK/6tWGxrUPS1NfxlFvFAEaSF\r\n" +
        "G2gsPqC7VnR6SUQPdCjQM+rW4Vqfqxy6RBQtGpKBXxKBULf2OwVyWl0vA3oKT6hm\r\n" +
        "CCbVScMW69lHnu71fosdSPmEd92rKtJHSFb14PrOSqXcdylxNHlK+PxSD847EfH1\r\n" +
        "sSZNhonWnkVF4cqefSIgsLZTQfHPP4QWczeuOwIDAQABo4ICwTCCAr0wDAYDVR0T\r\n" +
        "AQH/BAIwADAdBgNVHSUEFjAUBggrBgEFBQcDAQYIKwYBBQUHAwIwDgYDVR0PAQH/\r\n" +
        "BAQDAgWgMDgGA1UdHwQxMC8wLaAroCmGJ2h0dHA6Ly9jcmwuZ29kYWRkeS5jb20v\r\n" +
        "Z2RpZzJzMS0xODA4LmNybDBdBgNVHSAEVjBUMEgGC2CGSAGG/W0BBxcBMDkwNwYI\r\n" +
        "KwYBBQUHAgEWK2h0dHA6Ly9jZXJ0aWZpY2F0ZXMuZ29kYWRkeS5jb20vcmVwb3Np\r\n" +
        "dG9yeS8wCAYGZ4EMAQIBMHYGCCsGAQUFBwEBBGowaDAkBggrBgEFBQcwAYYYaHR0\r\n" +
        "cDovL29jc3AuZ29kYWRkeS5jb20vMEAGCCsGAQUFBzAChjRodHRwOi8vY2VydGlm\r\n" +
        "aWNhdGVzLmdvZGFkZHkuY29tL3JlcG9zaXRvcnkvZ2RpZzIuY3J0MB8GA1UdIwQY\r\n" +
        "MBaAFEDCvSeOzDSDMKIz1/tss/C0LIDOMCUGA1UdEQQeMByCDSoudGVrc3RhYy5j\r\n" +
        "b22CC3Rla3N0YWMuY29tMB0GA1UdDgQWBBSYzfH1G1/iBf2iMei8uMAWhheUljCC\r\n" +
        "AQQGCisGAQQB1nkCBAIEgfUEgfIA8AB1AKS5CZC0GFgUh7sTosxncAo8NZgE+Rvf\r\n" +
        "uON3zQ7IDdwQAAABcOxBnp8AAAQDAEYwRAIgEXHBpJKsvYfgZXzK9XucmkfiGVm0\r\n" +
        "UHKfcOHIuVljQp4CIATFwbFYSrQPBMDG6m4B9YJ0qK3Kavd4isYIvqk7PaPhAHcA\r\n" +
        "RJRlLrDuzq/EQAfYqP4owNrmgr7YyzG1P9MzlrW2gagAAAFw7EGg8QAABAMASDBG\r\n" +
        "AiEApKpyyXNER7EUDADiUz5ahFxO8MC4Qw3F2ONIkKR8ohUCIQCH8uYdsHkFbQb5\r\n" +
        "LOh5rM5Tv9gHbOxntFHym/kNBIRRxzANBgkqhkiG9w0BAQsFAAOCAQEAuW61gAEA\r\n" +
        "yEWyAFCIm+ZN1Fk54PUXu0fGJ3y7Ux8w3jX0QoDNedXHL8WDBW8ZJEMKkMOBg5mQ\r\n" +
        "d1WWExq8sgqCterIY5yyiFdiTpY7yQ9oA9X33kPfj4YOxm/MnIs9val4nDLTWnPP\r\n" +
        "EvdJjVUzLh0zlSMdUmKW3T5smcvEhiLAk7RtaGDd/Q+Hepk3FB01tUlEQSBESCwj\r\n" +
        "dlUj+lwLMhZDf+OO2cmVDuJNcx6l2Zf5lSEzxyFr5d+w+onq8qaQk+Yq1lwOc91f\r\n" +
        "MM3G956wJUzi48gKkv+jnnMoT+4YQ0Zb3WsyBTAo4MMievU9idV1CdchRtMni/t8\r\n" +
        "yoMlvXuFjRPBvQ==\r\n" +
        "-----END CERTIFICATE-----\r\n" +
        "-----BEGIN CERTIFICATE-----\r\n" +
        "MIIE0DCCA7igAwIBAgIBBzANBgkqhkiG9w0BAQsFADCBgzELMAkGA1UEBhMCVVMx\r\n" +
        "EDAOBgNVBAgTB0FyaXpvbmExEzARBgNVBAcTClNjb3R0c2RhbGUxGjAYBgNVBAoT\r\n" +
        "EUdvRGFkZHkuY29tLCBJbmMuMTEwLwYDVQQDEyhHbyBEYWRkeSBSb290IENlcnRp\r\n" +
        "ZmljYXRlIEF1dGhvcml0eSAtIEcyMB4XDTExMDUwMzA3MDAwMFoXDTMxMDUwMzA3\r\n" +
        "MDAwMFowgbQxCzAJBgNVBAYTAlVTMRAwDgYDVQQIEwdBcml6b25hMRMwEQYDVQQH\r\n" +
        "EwpTY290dHNkYWxlMRowGAYDVQQKExFHb0RhZGR5LmNvbSwgSW5jLjEtMCsGA1UE\r\n" +
        "CxMkaHR0cDovL2NlcnRzLmdvZGFkZHkuY29tL3JlcG9zaXRvcnkvMTMwMQYDVQQD\r\n" +
        "EypHbyBEYWRkeSBTZWN1cmUgQ2VydGlmaWNhdGUgQXV0aG9yaXR5IC0gRzIwggEi\r\n" +
        "MA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQC54MsQ1K92vdSTYuswZLiBCGzD\r\n" +
        "BNliF44v/z5lz4/OYuY8UhzaFkVLVat4a2ODYpDOD2lsmcgaFItMzEUz6ojcnqOv\r\n" +
        "K/6AYZ15V8TPLvQ/MDxdR/yaFrzDN5ZBUY4RS1T4KL7QjL7wMDge87Am+GZHY23e\r\n" +
        "cSZHjzhHU9FGHbTj3ADqRay9vHHZqm8A29vNMDp5T19MR/gd71vCxJ1gO7GyQ5HY\r\n" +
        "pDNO6rPWJ0+tJYqlxvTV0KaudAVkV4i1RFXULSo6Pvi4vekyCgKUZMQWOlDxSq7n\r\n" +
        "eTOvDCAHf+jfBDnCaQJsY1L6d8EbyHSHyLmTGFBUNUtpTrw700kuH9zB0lL7AgMB\r\n" +
        "AAGjggEaMIIBFjAPBgNVHRMBAf8EBTADAQH/MA4GA1UdDwEB/wQEAwIBBjAdBgNV\r\n" +
        "HQ4EFgQUQMK9J47MNIMwojPX+2yz8LQsgM4wHwYDVR0jBBgwFoAUOpqFBxBnKLbv\r\n" +
        "9r0FQW4gwZTaD94wNAYIKwYBBQUHAQEEKDAmMCQGCCsGAQUFBzABhhhodHRwOi8v\r\n" +
        "b2NzcC5nb2RhZGR5LmNvbS8wNQYDVR0fBC4wLDAqoCigJoYkaHR0cDovL2NybC5n\r\n" +
        "b2RhZGR5LmNvbS9nZHJvb3QtZzIuY3JsMEYGA1UdIAQ/MD0wOwYEVR0gADAzMDEG\r\n" +
        "CCsGAQUFBwIBFiVodHRwczovL2NlcnRzLmdvZGFkZHkuY29tL3JlcG9zaXRvcnkv\r\n" +
        "MA0GCSqGSIb3DQEBCwUAA4IBAQAIfmyTEMg4uJapkEv/oV9PBO9sPpyIBslQj6Zz\r\n" +
        "91cxG7685C/b+LrTW+C05+Z5Yg4MotdqY3MxtfWoSKQ7CC2iXZDXtHwlTxFWMMS2\r\n" +
        "RJ17LJ3lXubvDGGqv+QqG+6EnriDfcFDzkSnE3ANkR/0yBOtg2DZ2HKocyQetawi\r\n" +
        "DsoXiWJYRBuriSUBAA/NxBti21G00w9RKpv0vHP8ds42pM3Z2Czqrpv1KrKQ0U11\r\n" +
        "GIo/ikGQI31bS/6kA1ibRrLDYGCD+H1QQc7CoZDDu+8CL9IVVO5EFdkKrqeKM+2x\r\n" +
        "LXY2JtwE65/3YR8V3Idv7kaWKK2hJn0KCacuBKONvPi8BDAB\r\n" +
        "-----END CERTIFICATE-----\r\n" +
        "-----BEGIN CERTIFICATE-----\r\n" +
        "MIIEfTCCA2WgAwIBAgIDG+cVMA0GCSqGSIb3DQEBCwUAMGMxCzAJBgNVBAYTAlVT\r\n" +
        "MSEwHwYDVQQKExhUaGUgR28gRGFkZHkgR3JvdXAsIEluYy4xMTAvBgNVBAsTKEdv\r\n" +
        "IERhZGR5IENsYXNzIDIgQ2VydGlmaWNhdGlvbiBBdXRob3JpdHkwHhcNMTQwMTAx\r\n" +
        "MDcwMDAwWhcNMzEwNTMwMDcwMDAwWjCBgzELMAkGA1UEBhMCVVMxEDAOBgNVBAgT\r\n" +
        "B0FyaXpvbmExEzARBgNVBAcTClNjb3R0c2RhbGUxGjAYBgNVBAoTEUdvRGFkZHku\r\n" +
        "Y29tLCBJbmMuMTEwLwYDVQQDEyhHbyBEYWRkeSBSb290IENlcnRpZmljYXRlIEF1\r\n" +
        "dGhvcml0eSAtIEcyMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAv3Fi\r\n" +
        "CPH6WTT3G8kYo/eASVjpIoMTpsUgQwE7hPHmhUmfJ+r2hBtOoLTbcJjHMgGxBT4H\r\n" +
        "Tu70+k8vWTAi56sZVmvigAf88xZ1gDlRe+X5NbZ0TqmNghPktj+pA4P6or6KFWp/\r\n" +
        "3gvDthkUBcrqw6gElDtGfDIN8wBmIsiNaW02jBEYt9OyHGC0OPoCjM7T3UYH3go+\r\n" +
        "6118yHz7sCtTpJJiaVElBWEaRIGMLKlDliPfrDqBmg4pxRyp6V0etp6eMAo5zvGI\r\n" +
        "gPtLXcwy7IViQyU0AlYnAZG0O3AqP26x6JyIAX2f1PnbU21gnb8s51iruF9G/M7E\r\n" +
        "GwM8CetJMVxpRrPgRwIDAQABo4IBFzCCARMwDwYDVR0TAQH/BAUwAwEB/zAOBgNV\r\n" +
        "HQ8BAf8EBAMCAQYwHQYDVR0OBBYEFDqahQcQZyi27/a9BUFuIMGU2g/eMB8GA1Ud\r\n" +
        "IwQYMBaAFNLEsNKR1EwRcbNhyz2h/t2oatTjMDQGCCsGAQUFBwEBBCgwJjAkBggr\r\n" +
        "BgEFBQcwAYYYaHR0cDovL29jc3AuZ29kYWRkeS5jb20vMDIGA1UdHwQrMCkwJ6Al\r\n" +
        "oCOGIWh0dHA6Ly9jcmwuZ29kYWRkeS5jb20vZ2Ryb290LmNybDBGBgNVHSAEPzA9\r\n" +
        "MDsGBFUdIAAwMzAxBggrBgEFBQcCARYlaHR0cHM6Ly9jZXJ0cy5nb2RhZGR5LmNv\r\n" +
        "bS9yZXBvc2l0b3J5LzANBgkqhkiG9w0BAQsFAAOCAQEAWQtTvZKGEacke+1bMc8d\r\n" +
        "H2xwxbhuvk679r6XUOEwf7ooXGKUwuN+M/f7QnaF25UcjCJYdQkMiGVnOQoWCcWg\r\n" +
        "OJekxSOTP7QYpgEGRJHjp2kntFolfzq3Ms3dhP8qOCkzpN1nsoX+oYggHFCJyNwq\r\n" +
        "9kIDN0zmiN/VryTyscPfzLXs4Jlet0lUIDyUGAzHHFIYSaRt4bNYC8nY7NmuHDKO\r\n" +
        "KHAN4v6mF56ED71XcLNa6R+ghlO773z/aQvgSMO3kwvIClTErF0UZzdsyqUvMQg3\r\n" +
        "qm5vjLyb4lddJIGvl5echK1srDdMZvNhkREg5L4wn3qkKQmw4TRfZHcYQFHfjDCm\r\n" +
        "rw==\r\n" +
        "-----END CERTIFICATE-----\r\n" +
        "-----BEGIN CERTIFICATE-----\r\n" +
        "MIIEADCCAuigAwIBAgIBADANBgkqhkiG9w0BAQUFADBjMQswCQYDVQQGEwJVUzEh\r\n" +
        "MB8GA1UEChMYVGhlIEdvIERhZGR5IEdyb3VwLCBJbmMuMTEwLwYDVQQLEyhHbyBE\r\n" +
        "YWRkeSBDbGFzcyAyIENlcnRpZmljYXRpb24gQXV0aG9yaXR5MB4XDTA0MDYyOTE3\r\n" +
        "MDYyMFoXDTM0MDYyOTE3MDYyMFowYzELMAkGA1UEBhMCVVMxITAfBgNVBAoTGFRo\r\n" +
        "ZSBHbyBEYWRkeSBHcm91cCwgSW5jLjExMC8GA1UECxMoR28gRGFkZHkgQ2xhc3Mg\r\n" +
        "MiBDZXJ0aWZpY2F0aW9uIEF1dGhvcml0eTCCASAwDQYJKoZIhvcNAQEBBQADggEN\r\n" +
        "ADCCAQgCggEBAN6d1+pXGEmhW+vXX0iG6r7d/+TvZxz0ZWizV3GgXne77ZtJ6XCA\r\n" +
        "PVYYYwhv2vLM0D9/AlQiVBDYsoHUwHU9S3/Hd8M+eKsaA7Ugay9qK7HFiH7Eux6w\r\n" +
        "wdhFJ2+qN1j3hybX2C32qRe3H3I2TqYXP2WYktsqbl2i/ojgC95/5Y0V4evLOtXi\r\n" +
        "EqITLdiOr18SPaAIBQi2XKVlOARFmR6jYGB0xUGlcmIbYsUfb18aQr4CUWWoriMY\r\n" +
        "avx4A6lNf4DD+qta/KFApMoZFv6yyO9ecw3ud72a9nmYvLEHZ6IVDd2gWMZEewo+\r\n" +
        "YihfukEHU1jPEX44dMX4/7VpkI+EdOqXG68CAQOjgcAwgb0wHQYDVR0OBBYEFNLE\r\n" +
        "sNKR1EwRcbNhyz2h/t2oatTjMIGNBgNVHSMEgYUwgYKAFNLEsNKR1EwRcbNhyz2h\r\n" +
        "/t2oatTjoWekZTBjMQswCQYDVQQGEwJVUzEhMB8GA1UEChMYVGhlIEdvIERhZGR5\r\n" +
        "IEdyb3VwLCBJbmMuMTEwLwYDVQQLEyhHbyBEYWRkeSBDbGFzcyAyIENlcnRpZmlj\r\n" +
        "YXRpb24gQXV0aG9yaXR5ggEAMAwGA1UdEwQFMAMBAf8wDQYJKoZIhvcNAQEFBQAD\r\n" +
        "ggEBADJL87LKPpH8EsahB4yOd6AzBhRckB4Y9wimPQoZ+YeAEW5p5JYXMP80kWNy\r\n" +
        "OO7MHAGjHZQopDH2esRU1/blMVgDoszOYtuURXO1v0XJJLXVggKtI3lpjbi2Tc7P\r\n" +
        "TMozI+gciKqdi0FuFskg5YmezTvacPd+mSYgFFQlq25zheabIZ0KbIIOqPjCDPoQ\r\n" +
        "HmyW74cNxA9hi63ugyuV+I6ShHI56yDqg+2DzZduCLzrTia2cyvk0/ZM/iZx4mER\r\n" +
        "dEr/VxqHD3VILs9RaRegAhJhldXRQLIQTO7ErBBDpqWeCtWVYpoNz4iCxTIM5Cuf\r\n" +
        "ReYNnyicsbkqWletNw+vHX/bvZ8=\r\n" +
        "-----END CERTIFICATE-----";
		return filecontent;
	}
	/**
	 * Called from the course Job; syncExec runs the combo updates on the UI thread and waits.
	 * select(0) fires no event, so sectionid is set only when the user picks a section.
	 */
	public void add_sections(Map<Integer, String> sectionList) {
		viewPartParent.getDisplay().syncExec(new Runnable() {
		    @Override
		    public void run() {
		    	activityDropDown.removeAll();
		        sectionDropDown.removeAll();
		        for (String section : sectionList.values()) {
		        	sectionDropDown.add(section);
		        }
		        sectionDropDown.select(0);
		    }
		});
	}
	/**
	 * Runs on the UI thread and fills the program combo. Both callers pass 0 or 1, which first
	 * runs the assessment timer check. A false result means the assessment is not yet startable,
	 * and the combo stays empty.
	 */
	public void fetch_activity(Map<Integer, String> activityList, Integer section) {
		viewPartParent.getDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				if (section==1 || section==0 ) {
					boolean returnValue = getAndSetInstructionTimerValue();
					if(!returnValue) {
						return;
					}
				}
				descriptionBrowser.setText("Choose the specific section/program");
//				Completed list of activities by the user
				try {
					// A failed fetch leaves completedlist as it was, possibly null. In that case
					// the loop below throws, its empty catch takes the exception, and nothing is
					// marked.
					completedlist = proxy.fetchCompleted(ixrilorToken, courseid, userid);
	            }catch(Exception e) {
				}
				activityDropDown.removeAll();
				ArrayList<Integer> completedAct = new ArrayList<Integer>();
				try {
				    for (Map.Entry<Integer,Integer> entry : completedlist.entrySet()) {
				    	if(entry.getValue()==2||entry.getValue()==1) {
				    		completedAct.add(entry.getKey());
				    	}
				    }
				}
				catch (Exception e) {
				}
		        for (Map.Entry<Integer,String> entry : activityList.entrySet()) {
		        	if(completedAct.contains(entry.getKey()))
		        	{
		        		// Completed entries get a check mark prefix and the rest four spaces, so
		        		// the names line up; the activity listener strips both.
		        		activityDropDown.add("\u2714 "+entry.getValue());
		        	}else {
			        	activityDropDown.add("    "+entry.getValue());
					}
				}
		        activityDropDown.select(0);
				activityDropDown.setBounds(90,36,140,20);
			}
		});
	}
	/**
	 * Starts the one-second countdown thread, after starting the status poller when polling is
	 * true. The thread exits on the first wake-up that finds stoploop or dontshowtimer set. Each
	 * tick is posted to the UI thread, where it shows the time and lowers timerValue.
	 */
	private void startCountdown(boolean polling) {
		System.out.println("STARTED");
		if (polling) {
			user_polling();
		}

		new Thread(new Runnable() {

		@Override

		public void run() {
		while (true) {
		try {

			Thread.sleep(1000);
		 } catch (Exception e) {
		 }
		 // Both flags are read without locking, so a tick may already be posted when a stop
		 // comes; it checks stoploop again so that it does not overwrite the poller's status.
		 if(stoploop){return;}
		 if(dontshowtimer){return;}
		 Display.getDefault().asyncExec(new Runnable() {

		@Override

		public void run() {
			if(stoploop){return;}
			// Days are dropped by the modulo: 3725 seconds shows 1 Hrs : 2 Mins : 5 Secs, and
			// 90000 shows 1 Hrs : 0 Mins : 0 Secs.
			int numberOfHours = (timerValue % 86400 / 3600);
			int numberOfMinutes = ((timerValue % 86400) % 3600) / 60;
			int numberOfSeconds = ((timerValue % 86400) % 3600) % 60;
			String timerText = "-:-:-";
			if (timerValue > 0) {
				timerText = "Time Left: " + numberOfHours + " Hrs : " + numberOfMinutes + " Mins : "
							+ numberOfSeconds + " Secs";
			} else {
					// At zero or below, submission is hidden and stoploop ends the thread. Exactly
					// zero keeps the -:-:- text, and below zero shows Time Over.
					if (timerValue < 0 ) { timerText = " Time Over";}
					submitButton.setVisible(false);
					submitButton.setEnabled(false);
					stoploop = true;
					}
						timer.setText(timerText);
						timerValue--;
		}
			});
		 }
		}
		}).start();
	}
	/**
	 * Starts a thread that wakes every ten seconds until stoppolling is set and asks the server,
	 * on the UI thread, for the assessment status. Closed or paused hides Submit and stops the
	 * countdown. A later status with neither flag set, after a pause, resumes the assessment.
	 */
	public void user_polling() {
		stoppolling=false;
		new Thread(new Runnable() {
			@Override

			public void run() {
			while (true) {
			try {

				Thread.sleep(10000);
			 } catch (Exception e) {
			 }
			if(stoppolling) {return;}
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						userPoll = proxy.coursetimer_userData(ixrilorToken,courseid);
						int completedstatus= Integer.parseInt(String.valueOf(userPoll.get("completed")));
						int lockstatus= Integer.parseInt(String.valueOf(userPoll.get("lock")));
						String warningmessage= String.valueOf(userPoll.get("message"));
						if(completedstatus!=0) {
							unlocked=false;
							descriptionBrowser.setText(warningmessage);
							submitButton.setVisible(false);
							submitButton.setEnabled(false);
							stoploop=true;
							timer.setText("Assessment Closed -:-:- ");
						}
						else if(lockstatus!=0) {
							unlocked=false;
							descriptionBrowser.setText(warningmessage);
							submitButton.setVisible(false);
							submitButton.setEnabled(false);
							stoploop=true;
							timer.setText("Assessment Paused -:-:- ");
						}
						else if(unlocked==false) {
							descriptionBrowser.setText(" You can continue the assessment now");
							submitButton.setVisible(true);
							submitButton.setEnabled(true);
							stoploop=false;
							// The countdown thread exited when stoploop was set, so a new one is
							// started with a refreshed timerValue, without a second poller.
							updateAssessmentTimer();
							timer.setText("Assessment Resumed");
							startCountdown(false);
							unlocked=true;
						}
				}
			});
			}
			}
			}).start();
		}

	/**
	 * Instruction countdown shown before a timed assessment may start. It ticks Instructiontimer
	 * once a second on the UI thread. The loop exits when a UI runnable sets breaknow, which
	 * happens once the timer reaches zero or below, or on the first tick after logout sets it.
	 */
	private void startInstructionCountdown() {
		onlyonce=false;
		System.out.println("-------- STARTED ------- callthismethod--onlyonce ----- ");
		new Thread(new Runnable() {
		@Override
		public void run() {
		do {
		try {

			Thread.sleep(1000);
		 } catch (Exception e) {
		 }
		 if(breaknow){break;}
		 Display.getDefault().asyncExec(new Runnable() {
		public void run() {
			// For example, 65 seconds shows 0 Hrs : 1 Mins : 5 Secs before the instruction text.
			int numberOfHours = (Instructiontimer % 86400 / 3600);
			int numberOfMinutes = ((Instructiontimer % 86400) % 3600) / 60;
			int numberOfSeconds = ((Instructiontimer % 86400) % 3600) % 60;
			String timerText = "";
			if (Instructiontimer > 0) {
				timerText = "Assessment will start in "+ numberOfHours + " Hrs : " + numberOfMinutes + " Mins : "
							+ numberOfSeconds + " Secs";
				descriptionBrowser.setText(timerText + " "+ instruction);
				}
				else
					{
					descriptionBrowser.setText("Assessment started. Choose your specific course/section");
					instructionloop=true;
					onlyonce=true;
					}
					Instructiontimer--;

				// Setting breaknow ends the thread's loop after this tick; the loop then resets it
				// to false.
				if(instructionloop) {breaknow=true;instructionloop = false;descriptionBrowser.setText("Choose the specific course/activity");timer.setText("Assessment Started -:-:- ");}

		}
			});
		 } while (!breaknow);
		breaknow = false;
		}
		}).start();
	}

	/**
	 * Checks whether the current course runs under an assessment timer and sets the UI to match.
	 * An untimed course, or an error response, returns true with normal submission. A timed course
	 * that can start enables Submit and allows the countdown. A timed course that cannot start yet
	 * clears the combos, shows the instruction countdown or a closed message, and returns false so
	 * no programs are listed.
	 */
	public boolean getAndSetInstructionTimerValue() {
		onlyonce=true;
		instructionloop = true;
		// breaknow set here stops an instruction countdown already running at its next tick.
		breaknow=true;
		updateAssessmentTimer();
		boolean canstart=true;
		JSONObject Available = proxy.coursetimer_available(ixrilorToken, courseid);
		System.out.println(Available);
		if (!Available.containsKey("exception")) {
			coursetimer_available = (boolean) Available.get("available");
			if (coursetimer_available) {
				canstart = (boolean) Available.get("canstart");
				boolean approved = (boolean) Available.get("approved");
				if (canstart==false) {
					instruction = (String) Available.get("instruction");
					ExerciseAssessmentInfo assessmentinfo = new ExerciseAssessmentInfo(instruction);
					instruction = assessmentinfo.getAssessmentInstruction().replaceAll("__USER__TOKEN", ixrilorToken);
					if(onlyonce) {
						System.out.println("***************** only once started here ********************************");
						Instructiontimer = Integer
								.parseInt(Available.get("instructionTimer").toString());
							// During this pause breaknow is still true, so an instruction
							// countdown already running, which sleeps a second per loop, normally
							// sees it and stops before breaknow is cleared below.
							try {Thread.sleep(1000);} catch (Exception e) {}
						activityDropDown.removeAll();
						sectionDropDown.removeAll();
						// A start time already passed, with the assessment still not startable,
						// means it is closed; an empty instruction gets a fixed message.
						if (Instructiontimer <= 0) {
							if (instruction.isEmpty()) {
								descriptionBrowser.setText("Assessment Closed (Time Over)");
								}
							else {
								descriptionBrowser.setText(instruction);}
							return false;
							}
						startInstructionCountdown();
						instructionloop=false;
						breaknow=false;
						}
						else {
						System.out.println("only once else condition 1623");
						}
						// coursetimer_available is cleared so that updateTaskInfo does not start
						// the countdown before the assessment has actually started.
						coursetimer_available=false;
						return false;
					}
					instructionloop=false;
					breaknow=false;
					dontshowtimer=false;
					stoploop=false;
					submitButton.setVisible(true);
					submitButton.setEnabled(true);
			} else {
				System.out.println("   --- -- -- Timer -- Not -- available -- --   ");
				System.out.println("***************** only once made true line 1634 ********************************");
				onlyonce=true;
				instructionloop=true;
				breaknow=true;
				dontshowtimer=true;
				Iagree=false;
				stoploop=false;
				submitButton.setEnabled(true);
				submitButton.setVisible(true);
				timer.setText(" -:-:- ");
			}
		}
		return true;
	}
	/**
	 * Resets the chosen ids, the description, and the submission and required file lists; userid,
	 * the token and reqfile are kept.
	 */
	public void clear_alldata() {
		courseid = 0;
		sectionid = 0;
		descriptionBrowser.setText("");
		cmid = 0;
		submissionFilesByName.clear();
		submissionBox.removeAll();
		submissionfile.clear();
		requiredFiles.clear();
		reqFilesBox.removeAll();
	}
	/**
	 * Asks the server for enrolment timing. When enrolled, timerValue becomes closetime minus
	 * currenttime: 1000 and 400 give 600, shown as 10 minutes. A close time already passed also
	 * shows Time Over, sets stoploop and hides Submit. Not being enrolled, or an error response,
	 * leaves timerValue unchanged.
	 */
	private void updateAssessmentTimer() {
		System.out.println("Update Assessment Timer Method");
		JSONObject enrollcheck = proxy.coursetimer_enrollcheck(ixrilorToken, courseid,userid);
		System.out.println(enrollcheck);
		if (enrollcheck.containsKey("exception")) {
			return;
		}else {
			boolean enrolled = (boolean) enrollcheck.get("enrolled");
			if(enrolled) {
			int closetime= Integer.parseInt(enrollcheck.get("closetime").toString());
			int currenttime=Integer.parseInt(enrollcheck.get("currenttime").toString());
			if (closetime < currenttime) {
				timer.setText("Time Over");
				descriptionBrowser.setText("Assessment Closed (Time Over)");
				stoploop=true;
				submitButton.setVisible(false);
				submitButton.setEnabled(false);
			}
			timerValue=(closetime-currenttime);
			System.out.println(timerValue);
			}else {
				return;}
		}
	}
}
