/*
 * Handles the school signup form. It checks the three fields, works out a device id, registers
 * through LicenseApiClient and saves the result to the local SQLite signup table. It then acts on
 * the response flags: it opens the start page, shows a message, or exits. The device id is the MAC
 * of the first active physical interface, or else an id kept in a file under APPDATA. Every dialog
 * is passed to the active MainDashboardController on the FX thread through Platform.runLater.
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

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.util.Duration;

import main.LicenseApiClient;
import main.SqliteConnection;

public class SignupPageController implements Initializable {

	private static final String PROGRAM_CODE = "gradeAnalysis";
	private static final String APP_VERSION = "3.2";

	@FXML
	private TextField schoolName;
	@FXML
	private TextField schoolPhone;
	@FXML
	private TextField schoolCity;
	@FXML
	private Button signupButton;

	private MainDashboardController mainDashboardController;

	@Override
	public void initialize(URL url, ResourceBundle rb) {
	}

	@FXML
	private void signupButton_Handeller(ActionEvent event) {

		// All three fields must be non-blank after trimming, and the phone must be exactly ten
		// digits starting with 05. For example, "0512345678" passes, while "512345678" (nine
		// digits) and "0612345678" fail.
		if (!schoolName.getText().trim().isEmpty() && !schoolCity.getText().trim().isEmpty()
				&& !schoolPhone.getText().trim().isEmpty() && schoolPhone.getText().trim().matches("^[0][5][0-9]{8}$")) {

			try {

				// The button is disabled so a second click cannot start a second registration
				// while this one runs. The outcome paths below enable it again.
				signupButton.setDisable(true);

				Connection conn2 = SqliteConnection.connect();

				// With no database connection, nothing is sent to the license service.
				if (conn2 == null) {
					showWarningMessage("رسالة تنبيه:", "تعذر اعداد اتصال بالقاعدة.");
					signupButton.setDisable(false);
					return;
				}

				String currentDeviceID = getDeviceID();
				String currentSchoolName = schoolName.getText().trim();
				String currentSchoolPhone = schoolPhone.getText().trim();
				String currentSchoolCity = schoolCity.getText().trim();

				LicenseApiClient.LicenseApiResponse apiResponse = LicenseApiClient.register(currentSchoolName,
						currentSchoolPhone, currentSchoolCity, PROGRAM_CODE, currentDeviceID, APP_VERSION);

				// A null or blank status counts as a refusal. Nothing is stored locally, and the
				// service's own title and message are shown.
				if (apiResponse.status == null || apiResponse.status.trim().isEmpty()) {
					conn2.close();
					signupButton.setDisable(false);
					showWarningMessage(apiResponse.messageTitle, apiResponse.message);
					return;
				}

				// The local row is written before the branch on the response flags.
				// localSignUpUser prints and swallows its own database errors, so a failed write
				// does not stop the dialogs or the page switch.
				localSignUpUser(conn2, currentSchoolName, currentSchoolPhone, currentSchoolCity, currentDeviceID,
						apiResponse.status, apiResponse.isSignup);

				schoolName.setText("");
				schoolPhone.setText("");
				schoolCity.setText("");

				conn2.close();
				signupButton.setDisable(false);

				// allowOpen is checked before exitApp. When neither is set, a message appears only
				// for messageType "warning" or "info" in any letter case; any other type shows
				// nothing.
				if (apiResponse.allowOpen) {

					showInfoMessage(apiResponse.messageTitle, apiResponse.message);
					mainDashboardController.openStartPageAfterSignup();

				} else if (!apiResponse.exitApp) {

					if ("warning".equalsIgnoreCase(apiResponse.messageType)) {
						showWarningMessage(apiResponse.messageTitle, apiResponse.message);
					} else if ("info".equalsIgnoreCase(apiResponse.messageType)) {
						showInfoMessage(apiResponse.messageTitle, apiResponse.message);
					}

				} else {

					showWarningMessageAndExit(apiResponse.messageTitle, apiResponse.message);
				}

			} catch (Exception exception) {
				// Any exception, including one thrown by the register call, ends up here and
				// enables the button again.
				exception.printStackTrace();
				signupButton.setDisable(false);
				showWarningMessage("رسالة تنبيه:", "حدث خطأ أثناء تنفيذ عملية التسجيل.");
			}

		} else {
			showWarningMessage("رسالة تنبيه:", "أدخلت قيمة غير صحيحة  في أحد الحقول !");
		}
	}

	/**
	 * The loader of this view must call this before a signup whose response has allowOpen, because
	 * that branch calls openStartPageAfterSignup on this field.
	 */
	public void setMainDashboardController(MainDashboardController mainDashboardController) {
		this.mainDashboardController = mainDashboardController;
	}

	// Uses the MAC address of the first active physical interface, else a locally stored id
	private String getDeviceID() {

		try {

			Enumeration<NetworkInterface> networks = NetworkInterface.getNetworkInterfaces();

			while (networks.hasMoreElements()) {

				NetworkInterface network = networks.nextElement();

				if (network != null && !network.isLoopback() && !network.isVirtual() && network.isUp()) {

					byte[] mac = network.getHardwareAddress();

					if (mac != null && mac.length > 0) {

						StringBuilder sb = new StringBuilder();

						for (byte b : mac) {
							// "%02X" writes each byte as two uppercase hex digits, taking negative
							// bytes as unsigned. A 6-byte MAC therefore gives a 12-character id
							// such as "0A1B2C3D4E5F".
							sb.append(String.format("%02X", b));
						}

						return sb.toString();
					}
				}
			}

			// Reached when no interface is up, non-loopback and non-virtual with a non-empty
			// hardware address.
			return getStoredDeviceID();

		} catch (Exception e) {
			return getStoredDeviceID();
		}
	}

	/**
	 * Reuses a non-blank id saved in GradeAnalysis/device.id under APPDATA, so the id stays the
	 * same across runs. Otherwise it saves a new id: "LOCAL_" followed by the 32 uppercase hex
	 * characters of a random UUID with its dashes removed.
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

				// The file is decoded with the platform default charset and trimmed, so a trailing
				// newline does not change the id.
				String saved = new String(Files.readAllBytes(deviceFile.toPath())).trim();

				if (!saved.isEmpty()) {
					return saved;
				}
			}

			String newId = "LOCAL_" + UUID.randomUUID().toString().replace("-", "").toUpperCase();

			Files.write(deviceFile.toPath(), newId.getBytes());

			return newId;

		} catch (Exception e) {

			// If the file cannot be read or written, the id is built from a hash of the user name,
			// OS name and home directory. It is not saved, but the same user on the same machine
			// gets the same value each time.
			return "LOCAL_" + Math.abs((System.getProperty("user.name")
					+ System.getProperty("os.name") + System.getProperty("user.home")).hashCode());
		}
	}

	/**
	 * Works as an upsert keyed on schoolPhone: if the SELECT finds a row, that row is updated;
	 * otherwise a new one is inserted. Registering the same phone again overwrites its name, city,
	 * device id and status instead of adding a row.
	 */
	private void localSignUpUser(Connection conn2, String schoolName, String schoolPhone, String schoolCity,
			String deviceID, String status, int is_signup) {
		try {
			String checkSql = "SELECT id FROM signup WHERE schoolPhone = ?;";
			PreparedStatement checkStmt = conn2.prepareStatement(checkSql);
			checkStmt.setString(1, schoolPhone);
			ResultSet rs = checkStmt.executeQuery();

			if (rs.next()) {
				String updateSql = "UPDATE signup SET schoolName = ?, schoolCity = ?, deviceID = ?, status = ?, is_signup = ? WHERE schoolPhone = ?;";
				PreparedStatement updateStmt = conn2.prepareStatement(updateSql);
				updateStmt.setString(1, schoolName);
				updateStmt.setString(2, schoolCity);
				updateStmt.setString(3, deviceID);
				updateStmt.setString(4, status);
				updateStmt.setInt(5, is_signup);
				updateStmt.setString(6, schoolPhone);
				updateStmt.executeUpdate();
				updateStmt.close();
			} else {
				String insertSql = "INSERT INTO signup (schoolName, schoolPhone, schoolCity, deviceID, status, is_signup) VALUES (?, ?, ?, ?, ?, ?);";
				PreparedStatement insertStmt = conn2.prepareStatement(insertSql);
				insertStmt.setString(1, schoolName);
				insertStmt.setString(2, schoolPhone);
				insertStmt.setString(3, schoolCity);
				insertStmt.setString(4, deviceID);
				insertStmt.setString(5, status);
				insertStmt.setInt(6, is_signup);
				insertStmt.executeUpdate();
				insertStmt.close();
			}

			rs.close();
			checkStmt.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the warning, waits 5 seconds so it can be read, then stops the JavaFX runtime and the
	 * JVM.
	 */
	private void showWarningMessageAndExit(String title, String message) {

		Platform.runLater(() -> {

			getDashboard().showWarningMessage(title, message);

			PauseTransition delay = new PauseTransition(Duration.seconds(5));
			delay.setOnFinished(event -> {
				Platform.exit();
				System.exit(0);
			});

			delay.play();
		});
	}

	/**
	 * Looks up the dashboard when called, through the static active instance rather than the
	 * injected field. The message helpers call it inside runLater, so a missing dashboard throws
	 * on the FX thread, not in the caller.
	 */
	private MainDashboardController getDashboard() {

		MainDashboardController dashboard = MainDashboardController.getActiveInstance();

		if (dashboard == null) {
			throw new IllegalStateException("MainDashboardController is not active.");
		}

		return dashboard;
	}

	private void showMessageBox(String title, String message) {

		MainDashboardController dashboard = getDashboard();

		Platform.runLater(() -> {

			if (isWarningTitle(title)) {
				dashboard.showWarningMessage(title, message);
			} else {
				dashboard.showInfoMessage(title, message);
			}
		});
	}

	private boolean showConfirmMessage(String title, String message) {
		return getDashboard().showConfirmMessage(title, message);
	}

	private boolean isWarningTitle(String title) {

		if (title == null) {
			return false;
		}

		return title.contains("تنبيه") || title.contains("تحذير") || title.contains("خطأ");
	}

	private void showInfoMessage(String title, String message) {

		// Queued with runLater, so it can be called from any thread. The dialog appears after the
		// current event handler returns.
		Platform.runLater(() -> getDashboard().showInfoMessage(title, message));
	}

	private void showWarningMessage(String title, String message) {

		Platform.runLater(() -> getDashboard().showWarningMessage(title, message));
	}
}
