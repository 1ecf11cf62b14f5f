/*
 * Fills the start page header once, when the view loads, with the name and stage of the schools
 * row that has the highest school_id. It can also open a fixed website in the system browser. The
 * message helpers find the active MainDashboardController and post dialogs to the FX thread.
 */
package controllers;

import java.awt.Desktop;
import java.net.URI;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;

import main.SqliteConnection;

public class StartPageController implements Initializable {

	@FXML
	private Label stageLabel;
	@FXML
	private Label schoolNameInfo;
	@FXML
	private ScrollPane mainScroll;

	@Override
	public void initialize(URL url, ResourceBundle rb) {
		loadSchoolInfo();
	}

	private void loadSchoolInfo() {

		// The LEFT JOIN keeps a school that has no matching stage; its stage_name is then null and
		// the stage label is blanked. Ordering by school_id descending with LIMIT 1 picks only the
		// highest id.
		String sql = "SELECT sc.school_name, sg.stage_name FROM schools sc LEFT JOIN stages sg ON sg.stage_id = sc.stage_id ORDER BY sc.school_id DESC LIMIT 1";

		try (Connection conn = SqliteConnection.connect();
				PreparedStatement ps = conn.prepareStatement(sql);
				ResultSet rs = ps.executeQuery()) {

			if (rs.next()) {

				schoolNameInfo.setText(rs.getString("school_name"));

				String stageName = rs.getString("stage_name");
				// The stored codes Primary, Middle and Secondary are mapped to display labels. Any
				// other non-null value is shown exactly as stored.
				if ("Primary".equals(stageName)) {
					stageLabel.setText("المرحلة الابتدائية");
				} else if ("Middle".equals(stageName)) {
					stageLabel.setText("المرحلة المتوسطة");
				} else if ("Secondary".equals(stageName)) {
					stageLabel.setText("المرحلة الثانوية");
				} else {
					stageLabel.setText(stageName == null ? "" : stageName);
				}

			} else {
				// An empty schools table shows the placeholder school name and an empty stage.
				schoolNameInfo.setText("اسم المدرسة");
				stageLabel.setText("");
			}

		} catch (Exception e) {
			// Any failure shows the same placeholder. That includes a null connection, which makes
			// prepareStatement throw.
			schoolNameInfo.setText("اسم المدرسة");
			stageLabel.setText("");
			e.printStackTrace();
		}
	}

	@FXML
	private void openWebsite() {
		try {
			// Where Desktop is not supported, the click does nothing; browse errors are only
			// printed.
			if (Desktop.isDesktopSupported()) {
				Desktop.getDesktop().browse(new URI("https://school-tools.example"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private MainDashboardController getDashboard() {

		// Throws when no dashboard is active. The message helpers call this inside runLater, so
		// the error surfaces on the FX thread.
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

		// Posted with runLater so any thread can call it. The dashboard is found when the task
		// runs, not when it is queued.
		Platform.runLater(() -> getDashboard().showInfoMessage(title, message));
	}

	private void showWarningMessage(String title, String message) {

		Platform.runLater(() -> getDashboard().showWarningMessage(title, message));
	}
}
