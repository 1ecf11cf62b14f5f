/*
 * Hosts the application shell: it swaps FXML views into a center holder, highlights the chosen
 * side-menu button, and keeps the menu locked until a startup account check finishes. At startup a
 * background task reads the newest local signup row and checks its phone format. It then asks
 * LicenseApiClient for a verdict, using a device ID taken from a network MAC address or a stored
 * file, and mirrors the reply into the local row. Depending on the answer it unlocks the menu,
 * loads the signup page, or shows a message and exits after five seconds. The class also provides
 * a loader overlay for background work, a floating toast window that follows the main window, and
 * modal confirm and custom dialogs that can be called from any thread. A static reference to the
 * latest initialized instance lets other code reach these services.
 */
package controllers;

import java.io.File;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import main.HasMainController;
import main.LicenseApiClient;
import main.SqliteConnection;

public class MainDashboardController implements Initializable {
	/**
	 * Sent to the license API with each startup check, and used as the program_code filter in the
	 * device lookup.
	 */
	private static final String PROGRAM_CODE = "gradeAnalysis";
	/**
	 * Version string sent to the license API with each startup check.
	 */
	private static final String APP_VERSION  = "3.2";

	/**
	 * Set by each call to initialize, so it always points at the most recently loaded dashboard;
	 * it is null before the first load.
	 */
	private static MainDashboardController activeInstance;
    @FXML private StackPane rootPane;

	@FXML
	private BorderPane mainBorderPane;

	@FXML
	private StackPane loaderPane;

	@FXML
	private VBox sideMenu;

	@FXML
	private Button startMenuButton;

	@FXML
	private Button generalStatisticsMenuButton;

	@FXML
	private Button generalAcademicMenuButton;

	@FXML
	private Button gradeInflationMenuButton;

	@FXML
	private Button subjectAnalysisMenuButton;

	@FXML
	private Button classeAnalysisMenuButton;

	@FXML
	private Button studentRankingMenuButton;

	@FXML
	private Button comparePeriodsMenuButton;

	@FXML
	private Button settingMenuButton;

	@FXML
	private StackPane contentHolder;

    @FXML
    private HBox topMessageBar;

    @FXML
    private Label topMessageTitleLabel;

    @FXML
    private Label topMessageTextLabel;

    /**
     * Five-second timer that hides the current toast; each new message replaces it so an older
     * timer cannot hide a newer message early.
     */
    private PauseTransition topMessageDelay;
    
    /**
     * Toast window, built lazily by ensureFloatingMessageStage once the dashboard has a Stage;
     * while it is null every toast method returns without showing anything.
     */
    private Stage topMessageStage;
    
    private javafx.scene.layout.VBox floatingMessageCard;
    private javafx.scene.control.Label floatingMessageTitleLabel;
    private javafx.scene.control.Label floatingMessageTextLabel;
    private javafx.animation.FadeTransition topMessageFadeIn;
    private javafx.animation.FadeTransition topMessageFadeOut;
    /**
     * Guards bindFloatingMessageStagePosition so the owner-window listeners are registered at most
     * once.
     */
    private boolean floatingMessageStageBound = false;

	@Override
	public void initialize(URL url, ResourceBundle rb) {
		// Published before anything else so that controllers created by the loadCenter call below
		// can already reach this instance.
		activeInstance = this;
		if (loaderPane != null) {
			loaderPane.setVisible(false);
			loaderPane.setManaged(false);
		}
	    if (topMessageBar != null) {
	        topMessageBar.setVisible(false);
	        topMessageBar.setManaged(false);
	    }
		// The menu stays disabled until runStartupAccessCheck allows access; only the start page
		// can be seen before then.
		disableSideMenu(true);
		loadCenter("/views/StartPage.fxml");
		// Deferred with runLater so the check starts after initialize and the surrounding FXML
		// load have returned; its outcome arrives later on the FX thread.
		Platform.runLater(this::runStartupAccessCheck);
	}

	@FXML
	private void openStartPage(ActionEvent event) {
	    loadCenter("/views/StartPage.fxml");
	    setActiveMenuButton(startMenuButton);
	}

	@FXML
	private void openGeneralStatistics(ActionEvent event) {
	    loadCenter("/views/GeneralStatistics.fxml");
	    setActiveMenuButton(generalStatisticsMenuButton);
	}

	@FXML
	private void openGeneralAcademic(ActionEvent event) {
	    loadCenter("/views/GeneralAcademic.fxml");
	    setActiveMenuButton(generalAcademicMenuButton);
	}

	@FXML
	private void openGradeInflation(ActionEvent event) {
	    loadCenter("/views/GradeInflation.fxml");
	    setActiveMenuButton(gradeInflationMenuButton);
	}

	@FXML
	private void openSubjectAnalysis(ActionEvent event) {
	    loadCenter("/views/SubjectAnalysis.fxml");
	    setActiveMenuButton(subjectAnalysisMenuButton);
	}

	@FXML
	private void openClasseAnalysis(ActionEvent event) {
	    // Order differs from the sibling handlers, but the effect is the same because loadCenter
	    // never touches menu style classes.
	    setActiveMenuButton(classeAnalysisMenuButton);
	    loadCenter("/views/ClasseAnalysis.fxml");
	}

	@FXML
	private void openStudentRanking(ActionEvent event) {
	    loadCenter("/views/StudentRanking.fxml");
	    setActiveMenuButton(studentRankingMenuButton);
	}

	@FXML
	private void openComparePeriods(ActionEvent event) {
	    loadCenter("/views/ComparePeriods.fxml");
	    setActiveMenuButton(comparePeriodsMenuButton);
	}

	@FXML
	private void openSetting(ActionEvent event) {
	    loadCenter("/views/Setting.fxml");
	    setActiveMenuButton(settingMenuButton);
	}

	/**
	 * Resolves the path from the classpath root, because of the leading slash, and loads a fresh
	 * view and controller on every call. Controllers that implement the callback interfaces get a
	 * reference back to this dashboard; a controller implementing both gets both calls. Any
	 * failure, such as a missing resource or a broken FXML file, is only printed, and the
	 * previously shown content stays in place.
	 */
	private void loadCenter(String fxmlPath) {
	    try {
	        URL url = getClass().getResource(fxmlPath);

	        if (url == null) {
	            throw new RuntimeException("FXML NOT FOUND: " + fxmlPath);
	        }

	        FXMLLoader loader = new FXMLLoader(url);
	        Parent content = loader.load();
	        Object controller = loader.getController();

	        if (controller instanceof HasMainController) {
	            ((HasMainController) controller).setMainController(this);
	        }

	        if (controller instanceof SignupPageController) {
	            ((SignupPageController) controller).setMainDashboardController(this);
	        }

	        // Prefers the dedicated holder; if the FXML did not inject one, the view replaces the
	        // border pane's center instead.
	        if (contentHolder != null) {
	            contentHolder.getChildren().setAll(content);
	        } else {
	            mainBorderPane.setCenter(content);
	        }
	        // Every navigation fades out any toast that is still visible, so a message never
	        // lingers over a different page.
	        hideTopMessageBar();

	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}

	public void disableSideMenu(boolean disable) {
	    sideMenu.setDisable(disable);
	    // Dims the menu to 60 percent opacity while it is disabled so the locked state is visible.
	    sideMenu.setOpacity(disable ? 0.6 : 1.0);
	}

	/**
	 * Unlocks the menu and shows the start page; unlike the startup path, it does not mark
	 * startMenuButton as active.
	 */
	public void openStartPageAfterSignup() {
	    disableSideMenu(false);
	    loadCenter("/views/StartPage.fxml");
	}

	/**
	 * Makes the overlay managed and visible and brings it to the front so it covers the content.
	 * It also disables the menu and content so nothing can be clicked while work runs.
	 */
	public void showLoader() {
		if (loaderPane != null) {
			loaderPane.setManaged(true);
			loaderPane.setVisible(true);
			loaderPane.toFront();
		}
		disableSideMenu(true);
		if (contentHolder != null) {
			contentHolder.setDisable(true);
		}
	}

	/**
	 * Always re-enables the menu and content, whatever their state was before showLoader.
	 */
	public void hideLoader() {
		if (loaderPane != null) {
			loaderPane.setVisible(false);
			loaderPane.setManaged(false);
		}
		disableSideMenu(false);
		if (contentHolder != null) {
			contentHolder.setDisable(false);
		}
	}

	/**
	 * Runs the action on a new daemon thread, so the action must not touch scene nodes directly,
	 * and the daemon flag lets the JVM exit while it runs. Task handlers already fire on the FX
	 * thread; runLater only queues the show or hide for a later pulse. An exception thrown by the
	 * action marks the task failed, which hides the loader and prints the exception.
	 */
	public void runWithLoader(Runnable action) {
		Task<Void> task = new Task<Void>() {
			@Override
			protected Void call() {
				action.run();
				return null;
			}
		};

		task.setOnRunning(event -> Platform.runLater(() -> showLoader()));

		task.setOnSucceeded(event -> Platform.runLater(() -> hideLoader()));

		task.setOnFailed(event -> {
			Platform.runLater(() -> hideLoader());
			if (task.getException() != null) {
				task.getException().printStackTrace();
			}
		});

		Thread thread = new Thread(task);
		thread.setDaemon(true);
		thread.start();
	}



	/**
	 * Runs checkAccessOnOpen off the FX thread so database and network calls do not freeze the
	 * window. The success handler runs on the FX thread and checks the result in a fixed order:
	 * null result, then allowOpen, then openSignupPage, then a denial message.
	 */
	private void runStartupAccessCheck() {
	    Task<StartupCheckResult> accessTask = new Task<StartupCheckResult>() {
	        @Override
	        protected StartupCheckResult call() {
	            return checkAccessOnOpen();
	        }
	    };

	    accessTask.setOnSucceeded(e -> {
	        StartupCheckResult result = accessTask.getValue();
	        // checkAccessOnOpen never returns null itself; this is a final safeguard that also
	        // leads to exit.
	        if (result == null) {
	            showAlertAndExitAfterDelay(
	                    AlertType.ERROR,
	                    "رسالة تنبيه:",
	                    "تعذر التحقق من الحساب، سيتم إغلاق البرنامج."
	            );
	            return;
	        }

	        // Reloads the start page and highlights its button, then unlocks the menu.
	        if (result.allowOpen) {
	            loadCenter("/views/StartPage.fxml");
	            setActiveMenuButton(startMenuButton);
	            disableSideMenu(false);
	            return;
	        }

	        // Keeps the menu locked while the signup page is shown.
	        if (result.openSignupPage) {
	            disableSideMenu(true);
	            loadCenter("/views/SignupPage.fxml");
	            return;
	        }

	        showAlertAndExitAfterDelay(result.alertType, result.alertTitle, result.alertMessage);
	    });

	    // checkAccessOnOpen catches its own exceptions, so this path handles only errors that
	    // escape those catches; it also ends in exit.
	    accessTask.setOnFailed(e -> {
	        if (accessTask.getException() != null) {
	            accessTask.getException().printStackTrace();
	        }

	        showAlertAndExitAfterDelay(
	                AlertType.ERROR,
	                "رسالة تنبيه:",
	                "حدث خطأ أثناء التحقق من الحساب، سيتم إغلاق البرنامج."
	        );
	    });

	    Thread thread = new Thread(accessTask);
	    thread.setDaemon(true);
	    thread.start();
	}

	/**
	 * Works in two phases. The local SQLite phase reads the newest signup row; with no row it
	 * returns the signup outcome, and with a malformed phone it returns a denial. The second phase
	 * builds a device ID and asks the license API. The local connection is closed by
	 * try-with-resources before any network call is made. Every exception becomes a denial with an
	 * error message.
	 */
	private StartupCheckResult checkAccessOnOpen() {
	    String schoolPhone;

	    try (Connection localConn = SqliteConnection.connect()) {
	        if (localConn == null) {
	            return StartupCheckResult.deny(
	                    AlertType.ERROR,
	                    "رسالة تنبيه:",
	                    "تعذر اعداد اتصال بالقاعدة، سيتم إغلاق البرنامج."
	            );
	        }

	        // Highest id wins, so only the most recently inserted signup row is checked even if
	        // several rows exist.
	        String localSql = "SELECT schoolPhone FROM signup ORDER BY id DESC LIMIT 1";
	        PreparedStatement localStmt = localConn.prepareStatement(localSql);
	        ResultSet localRs = localStmt.executeQuery();

	        // An empty table means this device has never signed up, so the signup page is shown
	        // instead of a denial.
	        if (!localRs.next()) {
	            localRs.close();
	            localStmt.close();
	            return StartupCheckResult.openSignup();
	        }

	        schoolPhone = localRs.getString("schoolPhone");

	        localRs.close();
	        localStmt.close();

	        // After trimming, the phone must be exactly ten digits beginning with 05. For example,
	        // " 0512345678 " passes, while "051234567" (nine digits) or "5512345678" leads to a
	        // denial.
	        if (schoolPhone == null || schoolPhone.trim().isEmpty() || !schoolPhone.trim().matches("^[0][5][0-9]{8}$")) {
	            return StartupCheckResult.deny(
	                    AlertType.ERROR,
	                    "رسالة تنبيه:",
	                    "لا يوجد حساب محلي للجوال، سيتم إغلاق البرنامج."
	            );
	        }

	        // The trimmed value is what is sent to the API and used as the key when the local row
	        // is updated.
	        schoolPhone = schoolPhone.trim();

	    } catch (Exception e) {
	        e.printStackTrace();
	        return StartupCheckResult.deny(
	                AlertType.ERROR,
	                "رسالة تنبيه:",
	                "حدث خطأ أثناء التحقق من الحساب، سيتم إغلاق البرنامج."
	        );
	    }

	    try {
	        String currentDeviceID = getDeviceID();

	        LicenseApiClient.LicenseApiResponse apiResponse =
	                LicenseApiClient.check(schoolPhone, PROGRAM_CODE, currentDeviceID, APP_VERSION);

	        if (apiResponse == null) {
	            return StartupCheckResult.deny(
	                    AlertType.ERROR,
	                    "رسالة تنبيه:",
	                    "تعذر التحقق من الحساب، سيتم إغلاق البرنامج."
	            );
	        }

	        // The server can require signup even when a local row exists; this is checked before
	        // any local update.
	        if (apiResponse.openSignupPage) {
	            return StartupCheckResult.openSignup();
	        }

	        // The local row is synced only when the reply carries a non-blank status. This happens
	        // before the allow or deny decision, so a denied status is stored locally too.
	        if (apiResponse.status != null && !apiResponse.status.trim().isEmpty()) {
	            updateLocalSignupState(
	                    schoolPhone,
	                    apiResponse.schoolName,
	                    apiResponse.schoolCity,
	                    currentDeviceID,
	                    apiResponse.status,
	                    apiResponse.isSignup
	            );
	        }

	        if (apiResponse.allowOpen) {
	            return StartupCheckResult.allow();
	        }

	        // A status of "expired", in any letter case, maps to WARNING and anything else maps to
	        // ERROR. showAlertAndExitAfterDelay shows both as the same red toast.
	        AlertType alertType = "expired".equalsIgnoreCase(apiResponse.status)
	                ? AlertType.WARNING
	                : AlertType.ERROR;

	        // A blank or missing title or message from the server falls back to the built-in
	        // default text.
	        String title = apiResponse.messageTitle == null || apiResponse.messageTitle.trim().isEmpty()
	                ? "رسالة تنبيه:"
	                : apiResponse.messageTitle;

	        String message = apiResponse.message == null || apiResponse.message.trim().isEmpty()
	                ? "تعذر التحقق من الحساب، سيتم إغلاق البرنامج."
	                : apiResponse.message;

	        return StartupCheckResult.deny(alertType, title, message);

	    } catch (Exception e) {
	        e.printStackTrace();
	        return StartupCheckResult.deny(
	                AlertType.ERROR,
	                "رسالة تنبيه:",
	                "حدث خطأ أثناء التحقق من الحساب، سيتم إغلاق البرنامج."
	        );
	    }
	}

	/**
	 * Checks the device bound to a signup and this program on the server side. It returns true
	 * only when a matching row exists, its saved device ID is non-blank, and it equals the current
	 * ID exactly, including letter case; on success it also stamps last_seen_at. A missing row, a
	 * blank or different ID, or any exception returns false. Only the first matching row is
	 * examined.
	 */
	private boolean validateProgramDevice(Connection serverConn, int signupId, String currentDeviceID, boolean incrementSignupCount) {
	    try {
	        String checkSql = "SELECT id, deviceID FROM signup_program_devices WHERE signup_id = ? AND program_code = ?";
	        PreparedStatement checkStmt = serverConn.prepareStatement(checkSql);
	        checkStmt.setInt(1, signupId);
	        checkStmt.setString(2, PROGRAM_CODE);
	        ResultSet rs = checkStmt.executeQuery();

	        if (rs.next()) {
	            int id = rs.getInt("id");
	            String savedDeviceID = rs.getString("deviceID");

	            rs.close();
	            checkStmt.close();

	            if (savedDeviceID == null || savedDeviceID.trim().isEmpty()) {
	                return false;
	            }

	            if (!currentDeviceID.equals(savedDeviceID)) {
	                return false;
	            }

	            // Only fixed text is appended, chosen by the flag. With true the statement reads
	            // "... SET last_seen_at = CURRENT_TIMESTAMP, signupCount = signupCount + 1 WHERE
	            // id = ?"; with false only the timestamp is set.
	            String updateSql = "UPDATE signup_program_devices SET last_seen_at = CURRENT_TIMESTAMP"
	                    + (incrementSignupCount ? ", signupCount = signupCount + 1" : "")
	                    + " WHERE id = ?";
	            PreparedStatement updateStmt = serverConn.prepareStatement(updateSql);
	            updateStmt.setInt(1, id);
	            updateStmt.executeUpdate();
	            updateStmt.close();
	            return true;
	        }

	        rs.close();
	        checkStmt.close();
	        return false;

	    } catch (Exception e) {
	        e.printStackTrace();
	        return false;
	    }
	}

	/**
	 * Inserts or updates the local signup row keyed by schoolPhone. It returns silently when there
	 * is no connection or the phone is blank, and any SQL error is only printed.
	 */
	private void updateLocalSignupState(String schoolPhone, String schoolName, String schoolCity, String deviceID, String status, int isSignup) {
	    try (Connection conn = SqliteConnection.connect()) {
	        if (conn == null || schoolPhone == null || schoolPhone.trim().isEmpty()) {
	            return;
	        }

	        String checkSql = "SELECT id FROM signup WHERE schoolPhone = ?";
	        PreparedStatement checkStmt = conn.prepareStatement(checkSql);
	        checkStmt.setString(1, schoolPhone);
	        ResultSet rs = checkStmt.executeQuery();

	        if (rs.next()) {
	            // COALESCE keeps the stored name and city when the server sent null. The device
	            // ID, status and signup flag are always overwritten.
	            String updateSql = "UPDATE signup SET schoolName = COALESCE(?, schoolName), schoolCity = COALESCE(?, schoolCity), deviceID = ?, status = ?, is_signup = ? WHERE schoolPhone = ?";
	            PreparedStatement pstmt = conn.prepareStatement(updateSql);
	            pstmt.setString(1, schoolName);
	            pstmt.setString(2, schoolCity);
	            pstmt.setString(3, deviceID);
	            pstmt.setString(4, status);
	            pstmt.setInt(5, isSignup);
	            pstmt.setString(6, schoolPhone);
	            pstmt.executeUpdate();
	            pstmt.close();
	        } else {
	            String insertSql = "INSERT INTO signup (schoolName, schoolPhone, schoolCity, deviceID, status, is_signup) VALUES (?, ?, ?, ?, ?, ?)";
	            PreparedStatement pstmt = conn.prepareStatement(insertSql);
	            // A new row stores empty strings instead of nulls for a missing name or city.
	            pstmt.setString(1, schoolName == null ? "" : schoolName);
	            pstmt.setString(2, schoolPhone);
	            pstmt.setString(3, schoolCity == null ? "" : schoolCity);
	            pstmt.setString(4, deviceID);
	            pstmt.setString(5, status);
	            pstmt.setInt(6, isSignup);
	            pstmt.executeUpdate();
	            pstmt.close();
	        }

	        rs.close();
	        checkStmt.close();
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}

	// Uses the MAC address of the first active physical interface, otherwise a locally stored ID.
	private String getDeviceID() {
	    // Interfaces come in the order the operating system lists them. Loopback, virtual and down
	    // interfaces are skipped, and the first remaining one with a non-empty hardware address
	    // wins. Any exception falls back to the stored ID.
	    try {
	        Enumeration<NetworkInterface> networks = NetworkInterface.getNetworkInterfaces();

	        while (networks.hasMoreElements()) {
	            NetworkInterface network = networks.nextElement();

	            if (network == null || network.isLoopback() || network.isVirtual() || !network.isUp()) {
	                continue;
	            }

	            byte[] mac = network.getHardwareAddress();

	            if (mac != null && mac.length > 0) {
	                StringBuilder sb = new StringBuilder();

	                for (byte b : mac) {
	                    // Each byte becomes two uppercase hex digits, and Formatter treats
	                    // negative bytes as unsigned. So a six-byte address yields 12 characters;
	                    // for example, bytes 0x0A and 0xFF give "0AFF".
	                    sb.append(String.format("%02X", b));
	                }

	                return sb.toString();
	            }
	        }

	    } catch (Exception e) {
	        return getStoredDeviceID();
	    }

	    // Reached when no interface qualifies, for example when only loopback is up.
	    return getStoredDeviceID();
	}

	/**
	 * Keeps a device ID in a device.id file inside a GradeAnalysis folder under APPDATA, creating
	 * the folder if needed. Non-blank, trimmed file content is returned as is. Otherwise it writes
	 * and returns "LOCAL_" followed by the 32 uppercase hex digits of a random UUID, so later runs
	 * read back the same value.
	 */
	private String getStoredDeviceID() {
	    try {
	        String appDataPath = System.getenv("APPDATA");
	        String dbFolderPath = appDataPath + File.separator + "GradeAnalysis";

	        File dbFolder = new File(dbFolderPath);

	        if (!dbFolder.exists()) {
	            dbFolder.mkdirs();
	        }

	        File deviceFile = new File(dbFolderPath + File.separator + "device.id");

	        if (deviceFile.exists()) {
	            // Read with the platform default charset, the same one used by getBytes when the
	            // file is written.
	            String saved = new String(Files.readAllBytes(deviceFile.toPath())).trim();

	            if (!saved.isEmpty()) {
	                return saved;
	            }
	        }

	        String newId = "LOCAL_" + UUID.randomUUID().toString().replace("-", "").toUpperCase();

	        Files.write(deviceFile.toPath(), newId.getBytes());

	        return newId;

	    } catch (Exception e) {
	        // If the file cannot be read or written, the ID is derived from a hash of the user
	        // name, OS name and home folder, so it stays the same across runs on that account
	        // without a file.
	        return "LOCAL_" + Math.abs((System.getProperty("user.name") + System.getProperty("os.name") + System.getProperty("user.home")).hashCode());
	    }
	}

	/**
	 * Removes the highlight class from all nine menu buttons, then adds it to the chosen one; null
	 * buttons are skipped. The contains check prevents the class from being added twice, and
	 * passing null leaves no button highlighted.
	 */
	private void setActiveMenuButton(Button activeButton) {
	    Button[] buttons = {
	        startMenuButton,
	        generalStatisticsMenuButton,
	        generalAcademicMenuButton,
	        gradeInflationMenuButton,
	        subjectAnalysisMenuButton,
	        classeAnalysisMenuButton,
	        studentRankingMenuButton,
	        comparePeriodsMenuButton,
	        settingMenuButton
	    };

	    for (Button button : buttons) {
	        if (button != null) {
	            button.getStyleClass().remove("active-menu-button");
	        }
	    }

	    if (activeButton != null && !activeButton.getStyleClass().contains("active-menu-button")) {
	        activeButton.getStyleClass().add("active-menu-button");
	    }
	}

    /**
     * Returns null until rootPane sits in a scene whose window is a Stage. Callers treat null as
     * "no owner yet" and skip owner-dependent work.
     */
    private Stage resolveWindowStage() {
        try {
            if (rootPane == null || rootPane.getScene() == null || !(rootPane.getScene().getWindow() instanceof Stage)) {
                return null;
            }
            return (Stage) rootPane.getScene().getWindow();
        } catch (Exception ex) {
            return null;
        }
    }

	/**
	 * Stamps last_seen_at on the server-side signup row for this phone. It does nothing for a null
	 * connection or a blank phone, and SQL errors are only printed.
	 */
	private void updateServerLastSeen(Connection serverConn, String schoolPhone) {
	    try {
	        if (serverConn == null || schoolPhone == null || schoolPhone.trim().isEmpty()) {
	            return;
	        }

	        String sql = "UPDATE signup SET last_seen_at = CURRENT_TIMESTAMP WHERE schoolPhone = ?";
	        PreparedStatement stmt = serverConn.prepareStatement(sql);
	        stmt.setString(1, schoolPhone);
	        stmt.executeUpdate();
	        stmt.close();

	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}

    /**
     * Clears existing icons first so they are never duplicated. It copies the main window's icons
     * when it has some, and otherwise loads the bundled logo. Errors are swallowed because the
     * icon is optional.
     */
    private void applyAppIcon(Stage stage) {
        try {
            if (stage == null) {
                return;
            }
            stage.getIcons().clear();
            Stage ownerStage = resolveWindowStage();
            if (ownerStage != null && !ownerStage.getIcons().isEmpty()) {
                stage.getIcons().addAll(ownerStage.getIcons());
                return;
            }
            tryLoadAlertIcon(stage, "/images/logo.png");
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns true only when the resource exists and the image was added; the stream is closed by
     * try-with-resources either way.
     */
    private boolean tryLoadAlertIcon(Stage stage, String path) {
        try (java.io.InputStream is = getClass().getResourceAsStream(path)) {
            if (is == null) {
                return false;
            }
            stage.getIcons().add(new javafx.scene.image.Image(is));
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

	/**
	 * WARNING and ERROR show the red toast and other types show the green one. The exit timer and
	 * the toast's own hide timer both last five seconds, so the app quits at about the time the
	 * message fades. If no window exists yet, no toast appears but the exit still happens.
	 */
	private void showAlertAndExitAfterDelay(AlertType type, String title, String message) {
        if (type == AlertType.ERROR || type == AlertType.WARNING) {
            showWarningMessage(title, message);
        } else {
            showInfoMessage(title, message);
        }
        javafx.animation.PauseTransition delay = new javafx.animation.PauseTransition(Duration.seconds(5));
	    delay.setOnFinished(e -> Platform.exit());
	    delay.play();
	}

    /**
     * Can return null before any dashboard has been initialized.
     */
    public static MainDashboardController getActiveInstance() {
        return activeInstance;
    }

    public void showInfoMessage(String title, String message) {
        // Green card with near-white text.
        showTopMessageBar(title, message, "#5CCB89", "#F8FFFA");
    }

    public void showWarningMessage(String title, String message) {
        // Red card with near-white text, also used for every startup denial.
        showTopMessageBar(title, message, "#EA7A6A", "#FFF7F7");
    }

    /**
     * On the FX thread it shows the dialog directly. From any other thread it queues the dialog on
     * the FX thread and blocks the caller until the dialog closes. Interruption or a failure while
     * waiting returns false.
     */
    public boolean showConfirmMessage(String title, String message) {
        if (Platform.isFxApplicationThread()) {
            return showConfirmDialog(title, message);
        }

        java.util.concurrent.FutureTask<Boolean> future = new java.util.concurrent.FutureTask<>(
                () -> showConfirmDialog(title, message)
        );

        Platform.runLater(future);

        try {
            return future.get();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Can be called from any thread; the work always runs on the FX thread. Running timers and
     * fades are stopped before the text changes, so a new message cleanly replaces an old one. The
     * card starts fully transparent and fades in over 220 ms, then a new five-second timer hides
     * it. If there is no owner window, nothing is shown.
     */
    private void showTopMessageBar(String title, String message, String backgroundColor, String textColor) {
        Runnable action = () -> {
            ensureFloatingMessageStage();

            if (topMessageStage == null || floatingMessageCard == null ||
                    floatingMessageTitleLabel == null || floatingMessageTextLabel == null) {
                return;
            }

            if (topMessageDelay != null) {
                topMessageDelay.stop();
            }

            if (topMessageFadeIn != null) {
                topMessageFadeIn.stop();
            }

            if (topMessageFadeOut != null) {
                topMessageFadeOut.stop();
            }

            // Null text shows as empty, and other text is trimmed.
            floatingMessageTitleLabel.setText(title == null ? "" : title.trim());
            floatingMessageTextLabel.setText(message == null ? "" : message.trim());

            String commonStyle =
                    "-fx-text-fill: " + textColor + ";" +
                            "-fx-font-family: 'Cairo';";

            floatingMessageTitleLabel.setStyle(
                    commonStyle +
                            "-fx-font-size: 15px;" +
                            "-fx-font-weight: bold;"
            );

            floatingMessageTextLabel.setStyle(
                    commonStyle +
                            "-fx-font-size: 15px;"
            );

            floatingMessageCard.setStyle(
                    "-fx-background-color: " + backgroundColor + ";" +
                            "-fx-background-radius: 18;" +
                            "-fx-border-radius: 18;" +
                            "-fx-padding: 10 10 10 10;" +
                            "-fx-min-height: 82;" +
                            "-fx-pref-height: 82;" +
                            "-fx-max-height: 82;"
            );

            positionFloatingMessageStage();
            // Reset to transparent so the fade-in always starts from zero, even when the window is
            // already showing.
            floatingMessageCard.setOpacity(0);
            topMessageStage.sizeToScene();
            if (!topMessageStage.isShowing()) {
                topMessageStage.show();
            } else {
                topMessageStage.toFront();
            }

            // Re-asserted on every message so the toast is raised above other windows each time.
            topMessageStage.setAlwaysOnTop(true);
            positionFloatingMessageStage();

            topMessageFadeIn = new javafx.animation.FadeTransition(Duration.millis(220), floatingMessageCard);
            topMessageFadeIn.setFromValue(0);
            topMessageFadeIn.setToValue(1);
            topMessageFadeIn.playFromStart();

            topMessageDelay = new PauseTransition(Duration.seconds(5));
            topMessageDelay.setOnFinished(event -> hideTopMessageBar());
            topMessageDelay.playFromStart();
        };

        if (Platform.isFxApplicationThread()) {
            action.run();
        } else {
            Platform.runLater(action);
        }
    }

    /**
     * Stops the hide timer first, even when the toast window was never built. A hidden window only
     * has its text cleared. Otherwise the card fades out over 180 ms from its current opacity, so
     * a card caught at 0.4 fades from 0.4 to 0, and then the window is hidden and cleared.
     */
    public void hideTopMessageBar() {
        Runnable action = () -> {
            if (topMessageDelay != null) {
                topMessageDelay.stop();
            }

            if (topMessageStage == null || floatingMessageCard == null) {
                return;
            }

            if (topMessageFadeIn != null) {
                topMessageFadeIn.stop();
            }

            if (topMessageFadeOut != null) {
                topMessageFadeOut.stop();
            }

            if (!topMessageStage.isShowing()) {
                clearFloatingMessageText();
                return;
            }

            topMessageFadeOut = new javafx.animation.FadeTransition(Duration.millis(180), floatingMessageCard);
            topMessageFadeOut.setFromValue(floatingMessageCard.getOpacity());
            topMessageFadeOut.setToValue(0);
            topMessageFadeOut.setOnFinished(event -> {
                if (topMessageStage != null) {
                    topMessageStage.hide();
                }
                clearFloatingMessageText();
            });
            topMessageFadeOut.playFromStart();
        };

        if (Platform.isFxApplicationThread()) {
            action.run();
        } else {
            Platform.runLater(action);
        }
    }

    /**
     * Hides the toast at once with no animation and drops all timers and fades. Unlike
     * hideTopMessageBar, no callback from a fade can run afterwards.
     */
    public void hideTopMessageBarNow() {
        Runnable action = () -> {
            if (topMessageDelay != null) {
                topMessageDelay.stop();
                topMessageDelay = null;
            }
            if (topMessageFadeIn != null) {
                topMessageFadeIn.stop();
                topMessageFadeIn = null;
            }
            if (topMessageFadeOut != null) {
                topMessageFadeOut.stop();
                topMessageFadeOut = null;
            }
            if (floatingMessageCard != null) {
                floatingMessageCard.setOpacity(0);
            }
            if (topMessageStage != null && topMessageStage.isShowing()) {
                topMessageStage.hide();
            }
            clearFloatingMessageText();
        };

        if (Platform.isFxApplicationThread()) {
            action.run();
        } else {
            Platform.runLater(action);
        }
    }

    /**
     * Builds the toast window only once. If the dashboard has no Stage yet it returns without
     * building anything, so the next message tries again. The card has a fixed 650 by 82 size and
     * right-to-left labels.
     */
    private void ensureFloatingMessageStage() {
        if (topMessageStage != null) {
            return;
        }

        Stage ownerStage = resolveWindowStage();
        if (ownerStage == null) {
            return;
        }

        floatingMessageTitleLabel = new Label();
        floatingMessageTitleLabel.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        floatingMessageTitleLabel.setAlignment(Pos.CENTER_LEFT);
        floatingMessageTitleLabel.setMaxWidth(Double.MAX_VALUE);
        floatingMessageTitleLabel.setWrapText(true);

        floatingMessageTextLabel = new Label();
        floatingMessageTextLabel.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        floatingMessageTextLabel.setAlignment(Pos.CENTER_LEFT);
        floatingMessageTextLabel.setMaxWidth(Double.MAX_VALUE);
        floatingMessageTextLabel.setWrapText(true);

        floatingMessageCard = new javafx.scene.layout.VBox(4, floatingMessageTitleLabel, floatingMessageTextLabel);
        floatingMessageCard.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        floatingMessageCard.setAlignment(Pos.CENTER_LEFT);
        // positionFloatingMessageStage reads this preferred width to center the card.
        floatingMessageCard.setPrefWidth(650);
        floatingMessageCard.setMinWidth(650);
        floatingMessageCard.setMaxWidth(650);
        floatingMessageCard.setMinHeight(82);
        floatingMessageCard.setPrefHeight(82);
        floatingMessageCard.setMaxHeight(82);
        floatingMessageCard.setOpacity(0);

        StackPane overlay = new StackPane(floatingMessageCard);
        overlay.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        overlay.setAlignment(Pos.TOP_CENTER);
        overlay.setPadding(new Insets(0));
        overlay.setStyle("-fx-background-color: transparent;");

        Scene scene = new Scene(overlay);
        scene.setFill(Color.TRANSPARENT);

        // A transparent window style, scene fill and overlay leave only the rounded card visible.
        topMessageStage = new Stage(StageStyle.TRANSPARENT);
        topMessageStage.initModality(Modality.NONE);
        // The owner must be set before the window is first shown; owned windows follow the main
        // window's lifecycle.
        topMessageStage.initOwner(ownerStage);
        topMessageStage.setResizable(false);
        topMessageStage.setAlwaysOnTop(true);
        topMessageStage.setScene(scene);
        applyAppIcon(topMessageStage);

        topMessageStage.setOnShown(e -> positionFloatingMessageStage());
        // Resets opacity whenever the window hides, for example when the main window is minimized,
        // so it never reappears half visible.
        topMessageStage.setOnHidden(e -> {
            if (floatingMessageCard != null) {
                floatingMessageCard.setOpacity(0);
            }
        });

        bindFloatingMessageStagePosition(ownerStage);
    }

    /**
     * Listeners on the main window's position and size keep the toast anchored. Minimizing hides
     * the toast; restoring only repositions it and does not show it again.
     */
    private void bindFloatingMessageStagePosition(Stage ownerStage) {
        if (ownerStage == null || floatingMessageStageBound) {
            return;
        }

        floatingMessageStageBound = true;

        ownerStage.xProperty().addListener((obs, oldVal, newVal) -> positionFloatingMessageStage());
        ownerStage.yProperty().addListener((obs, oldVal, newVal) -> positionFloatingMessageStage());
        ownerStage.widthProperty().addListener((obs, oldVal, newVal) -> positionFloatingMessageStage());
        ownerStage.heightProperty().addListener((obs, oldVal, newVal) -> positionFloatingMessageStage());

        ownerStage.iconifiedProperty().addListener((obs, oldVal, newVal) -> {
            if (Boolean.TRUE.equals(newVal)) {
                if (topMessageStage != null) {
                    topMessageStage.hide();
                }
            } else {
                positionFloatingMessageStage();
            }
        });

        // Toggling alwaysOnTop off and on again raises the toast back above the main window when
        // focus changes.
        ownerStage.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if (topMessageStage != null && topMessageStage.isShowing()) {
                topMessageStage.setAlwaysOnTop(false);
                topMessageStage.setAlwaysOnTop(true);
                positionFloatingMessageStage();
            }
        });
    }

    /**
     * Centers the toast horizontally 50 pixels below the main window's top edge. For example, an
     * owner at x=100 and width 1250 gives x = 100 + (1250 - 650) / 2 = 400. For an owner narrower
     * than 650 pixels, the offset is clamped to 0, so the card's left edge sits at the owner's x.
     */
    private void positionFloatingMessageStage() {
        if (topMessageStage == null || floatingMessageCard == null) {
            return;
        }

        Stage ownerStage = resolveWindowStage();
        if (ownerStage == null) {
            return;
        }

        double cardWidth = floatingMessageCard.getPrefWidth();

        double x = ownerStage.getX()
                + Math.max(0, (ownerStage.getWidth() - cardWidth) / 2.0);

        double y = ownerStage.getY() + 50;

        topMessageStage.setX(x);
        topMessageStage.setY(y);
    }

    /**
     * Also resets opacity, so a later show always starts from an invisible card.
     */
    private void clearFloatingMessageText() {
        if (floatingMessageTitleLabel != null) {
            floatingMessageTitleLabel.setText("");
        }
        if (floatingMessageTextLabel != null) {
            floatingMessageTextLabel.setText("");
        }
        if (floatingMessageCard != null) {
            floatingMessageCard.setOpacity(0);
        }
    }

    /**
     * Must run on the FX thread because it blocks in showAndWait. It returns true only when the
     * confirm button is clicked or Enter is pressed. Cancel, Escape, or any other way of closing
     * leaves the flag false. An AtomicBoolean serves as the mutable holder that the lambdas can
     * write.
     */
    private boolean showConfirmDialog(String title, String message) {
        AtomicBoolean confirmed = new AtomicBoolean(false);

        Stage stage = new Stage(StageStyle.UNDECORATED);
        stage.initModality(Modality.APPLICATION_MODAL);

        Stage ownerStage = resolveWindowStage();
        if (ownerStage != null) {
            stage.initOwner(ownerStage);
        }

        Label titleLabel = new Label(title == null ? "" : title.trim());
        titleLabel.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        titleLabel.setAlignment(Pos.CENTER_LEFT);
        titleLabel.setMaxWidth(Double.MAX_VALUE);
        titleLabel.setWrapText(true);
        titleLabel.setStyle(
                "-fx-font-family: 'Cairo';" +
                        "-fx-font-size: 15px;" +
                        "-fx-font-weight: bold;" +
                        "-fx-text-fill: #0f172a;"
        );

        Label messageLabel = new Label(message == null ? "" : message.trim());
        messageLabel.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        messageLabel.setAlignment(Pos.CENTER_LEFT);
        messageLabel.setMaxWidth(Double.MAX_VALUE);
        messageLabel.setWrapText(true);
        messageLabel.setStyle(
                "-fx-font-family: 'Cairo';" +
                        "-fx-font-size: 15px;" +
                        "-fx-text-fill: #475569;" +
                        "-fx-line-spacing: 3px;"
        );

        VBox contentBox = new VBox(14, titleLabel, messageLabel);
        contentBox.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        contentBox.setAlignment(Pos.CENTER_RIGHT);
        contentBox.setPadding(new Insets(26, 26, 18, 26));

        Button confirmButton = new Button("تأكيد");
        // Confirm uses the solid accent style and cancel uses the grey secondary style.
        styleMessageButton(confirmButton, false, "#3566b8");

        Button cancelButton = new Button("إلغاء");
        styleMessageButton(cancelButton, true, "#3566b8");

        cancelButton.setOnAction(e -> stage.close());

        confirmButton.setOnAction(e -> {
            confirmed.set(true);
            stage.close();
        });

        HBox buttonBox = new HBox(12, confirmButton, cancelButton);
        buttonBox.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        buttonBox.setAlignment(Pos.CENTER_LEFT);
        buttonBox.setPadding(new Insets(0, 26, 22, 26));

        VBox card = new VBox(contentBox, buttonBox);
        card.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        card.setAlignment(Pos.CENTER_RIGHT);
        card.setMaxWidth(430);
        card.setPrefWidth(430);
        card.setStyle(
                "-fx-background-color: #ffffff;" +
                        "-fx-background-radius: 24;" +
                        "-fx-border-color: #f1f5f9;" +
                        "-fx-border-radius: 24;" +
                        "-fx-border-width: 2;"
        );

        StackPane overlay = new StackPane(card);
        overlay.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        overlay.setAlignment(Pos.CENTER);
        overlay.setPadding(new Insets(20));
        overlay.setStyle("-fx-background-color: TRANSPARENT;");

        Scene scene = new Scene(overlay);
        scene.setFill(Color.TRANSPARENT);

        // Key handling sits on the scene, so Enter and Escape work wherever focus is inside the
        // dialog.
        scene.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ESCAPE) {
                stage.close();
            } else if (event.getCode() == KeyCode.ENTER) {
                confirmed.set(true);
                stage.close();
            }
        });

        stage.setScene(scene);
        stage.setResizable(false);
        applyAppIcon(stage);

        // Sized once shown so the wrapped labels get their real height. Focus starts on confirm.
        stage.setOnShown(e -> {
            stage.sizeToScene();
            confirmButton.requestFocus();
        });

        stage.showAndWait();

        return confirmed.get();
    }

    /**
     * With no confirm handler, the first button always closes the dialog.
     */
    public int showCustomDialog(String title, javafx.scene.Node body, double boxWidth, double boxHeight, String buttonOneText, String buttonTwoText) {
        return showCustomDialog(title, body, boxWidth, boxHeight, buttonOneText, buttonTwoText, null);
    }

    /**
     * Returns 1 when the first button (or Enter) closes the dialog, and 0 for the second button or
     * Escape. It returns -1 when the dialog is closed some other way or when waiting from another
     * thread fails. Blank button texts fall back to default labels. The body node is added to this
     * dialog's layout, and since a JavaFX node has one parent, this moves it out of any parent it
     * had.
     */
    public int showCustomDialog(String title, javafx.scene.Node body, double boxWidth, double boxHeight, String buttonOneText, String buttonTwoText, java.util.function.Supplier<Boolean> confirmHandler) {
        String[] finalButtonTexts = new String[]{
                buttonOneText == null || buttonOneText.trim().isEmpty() ? "موافق" : buttonOneText.trim(),
                buttonTwoText == null || buttonTwoText.trim().isEmpty() ? "إلغاء" : buttonTwoText.trim()
        };

        // Starts at -1 so closing the window without a button is reported as such.
        AtomicInteger clickedIndex = new AtomicInteger(-1);

        Runnable action = () -> {
            Stage stage = new Stage(StageStyle.UNDECORATED);
            stage.initModality(Modality.APPLICATION_MODAL);

            Stage ownerStage = resolveWindowStage();
            if (ownerStage != null) {
                stage.initOwner(ownerStage);
            }

            Label titleLabel = new Label(title == null ? "" : title.trim());
            titleLabel.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            titleLabel.setAlignment(Pos.CENTER_LEFT);
            titleLabel.setMaxWidth(Double.MAX_VALUE);
            titleLabel.setWrapText(true);
            titleLabel.setStyle(
                    "-fx-font-family: 'Cairo';" +
                            "-fx-font-size: 15px;" +
                            "-fx-font-weight: bold;" +
                            "-fx-text-fill: #0f172a;"
            );

            VBox contentBox = new VBox(14, titleLabel, body);
            contentBox.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            contentBox.setAlignment(Pos.CENTER_LEFT);
            contentBox.setPadding(new Insets(26, 26, 18, 26));
            contentBox.setPrefWidth(boxWidth);
            contentBox.setMinWidth(boxWidth);
            contentBox.setMaxWidth(boxWidth);
            // A height of zero or less leaves the content height free to size itself.
            if (boxHeight > 0) {
                contentBox.setPrefHeight(boxHeight);
                contentBox.setMinHeight(boxHeight);
                contentBox.setMaxHeight(boxHeight);
            }

            HBox buttonBox = new HBox(12);
            buttonBox.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            buttonBox.setAlignment(Pos.CENTER_LEFT);
            buttonBox.setPadding(new Insets(0, 26, 22, 26));

            Runnable confirmAction = () -> {
                // The handler can keep the dialog open: only Boolean.TRUE closes it, so both false
                // and null leave it showing and the index unchanged.
                boolean canClose = confirmHandler == null || Boolean.TRUE.equals(confirmHandler.get());
                if (canClose) {
                    clickedIndex.set(1);
                    stage.close();
                }
            };

            Runnable cancelAction = () -> {
                clickedIndex.set(0);
                stage.close();
            };

            // Index 0 is the primary, default and confirming button. The last index is the
            // secondary, cancel button, and with two texts every other index is the last.
            for (int i = 0; i < finalButtonTexts.length; i++) {
                String text = finalButtonTexts[i];
                Button button = new Button(text);
                boolean secondary = i == finalButtonTexts.length - 1;
                styleMessageButton(button, secondary, "#3566b8");

                if (i == 0) {
                    button.setDefaultButton(true);
                }

                if (i == finalButtonTexts.length - 1) {
                    button.setCancelButton(true);
                }

                if (i == 0) {
                    button.setOnAction(e -> confirmAction.run());
                } else {
                    button.setOnAction(e -> cancelAction.run());
                }

                buttonBox.getChildren().add(button);
            }

            VBox card = new VBox(contentBox, buttonBox);
            card.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            card.setAlignment(Pos.CENTER_RIGHT);
            // The card adds 40 pixels to the content width; for example, boxWidth 400 gives a
            // 440-pixel card.
            card.setPrefWidth(boxWidth + 40);
            card.setMinWidth(boxWidth + 40);
            card.setMaxWidth(boxWidth + 40);
            card.setStyle(
                    "-fx-background-color: #ffffff;" +
                            "-fx-background-radius: 24;" +
                            "-fx-border-color: #f1f5f9;" +
                            "-fx-border-radius: 24;" +
                            "-fx-border-width: 2;"
            );

            StackPane overlay = new StackPane(card);
            overlay.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            overlay.setAlignment(Pos.CENTER);
            overlay.setPadding(new Insets(20));
            overlay.setStyle("-fx-background-color: TRANSPARENT;");

            Scene scene = new Scene(overlay);
            scene.setFill(Color.TRANSPARENT);

            scene.setOnKeyPressed(event -> {
                if (event.getCode() == KeyCode.ESCAPE) {
                    cancelAction.run();
                } else if (event.getCode() == KeyCode.ENTER) {
                    confirmAction.run();
                }
            });

            stage.setScene(scene);
            stage.setResizable(false);
            applyAppIcon(stage);

            stage.setOnShown(e -> {
                stage.sizeToScene();
                if (!buttonBox.getChildren().isEmpty()) {
                    buttonBox.getChildren().get(0).requestFocus();
                }
            });

            stage.showAndWait();
        };

        // Same thread rule as showConfirmMessage: run directly on the FX thread, otherwise queue
        // the dialog and block until it closes.
        if (Platform.isFxApplicationThread()) {
            action.run();
        } else {
            java.util.concurrent.FutureTask<Void> future = new java.util.concurrent.FutureTask<>(() -> {
                action.run();
                return null;
            });
            Platform.runLater(future);

            try {
                future.get();
            } catch (Exception e) {
                return -1;
            }
        }

        return clickedIndex.get();
    }

    /**
     * Builds two full inline styles that differ only in colors and a slight hover opacity.
     * Secondary buttons use greys and primary buttons use the accent color with white text.
     * Because hover replaces the whole inline style and exit restores it, the fixed 100 by 38 size
     * holds in both states.
     */
    private void styleMessageButton(Button button, boolean secondary, String accent) {
        String normal =
                "-fx-font-family: 'Cairo';" +
                "-fx-font-size: 13px;" +
                "-fx-font-weight: bold;" +
                "-fx-background-radius: 14;" +
                "-fx-border-radius: 14;" +
                "-fx-min-width: 100;" +
                "-fx-pref-width: 100;" +
                "-fx-max-width: 100;" +
                "-fx-min-height: 38;" +
                "-fx-pref-height: 38;" +
                "-fx-padding: 0 18 0 18;" +
                "-fx-cursor: hand;" +
                "-fx-background-color: " + (secondary ? "#eef2f7" : accent) + ";" +
                "-fx-text-fill: " + (secondary ? "#334155" : "white") + ";" +
                "-fx-border-color: " + (secondary ? "#dbe3ee" : accent) + ";" +
                "-fx-border-width: 1;";

        String hover =
                "-fx-font-family: 'Cairo';" +
                "-fx-font-size: 13px;" +
                "-fx-font-weight: bold;" +
                "-fx-background-radius: 14;" +
                "-fx-border-radius: 14;" +
                "-fx-min-width: 100;" +
                "-fx-pref-width: 100;" +
                "-fx-max-width: 100;" +
                "-fx-min-height: 38;" +
                "-fx-pref-height: 38;" +
                "-fx-padding: 0 18 0 18;" +
                "-fx-cursor: hand;" +
                "-fx-background-color: " + (secondary ? "#e2e8f0" : accent) + ";" +
                "-fx-text-fill: " + (secondary ? "#1e293b" : "white") + ";" +
                "-fx-border-color: " + (secondary ? "#cbd5e1" : accent) + ";" +
                "-fx-border-width: 1;" +
                "-fx-opacity: 0.94;";

        button.setStyle(normal);

        button.setOnMouseEntered(e -> button.setStyle(hover));
        button.setOnMouseExited(e -> button.setStyle(normal));
    }

	/**
	 * Immutable outcome of the startup check. Exactly one of three forms is built through the
	 * factories: allow, open signup, or deny. The alert fields are filled only for deny.
	 */
	private static class StartupCheckResult {
		private final boolean allowOpen;
		private final boolean openSignupPage;
		private final AlertType alertType;
		private final String alertTitle;
		private final String alertMessage;

		private StartupCheckResult(boolean allowOpen, boolean openSignupPage, AlertType alertType, String alertTitle, String alertMessage) {
			this.allowOpen = allowOpen;
			this.openSignupPage = openSignupPage;
			this.alertType = alertType;
			this.alertTitle = alertTitle;
			this.alertMessage = alertMessage;
		}

		private static StartupCheckResult allow() {
			return new StartupCheckResult(true, false, null, null, null);
		}

		private static StartupCheckResult openSignup() {
			return new StartupCheckResult(false, true, null, null, null);
		}

		private static StartupCheckResult deny(AlertType alertType, String alertTitle, String alertMessage) {
			return new StartupCheckResult(false, false, alertType, alertTitle, alertMessage);
		}
	}

}
