/*
 * Starts the JavaFX program, showing the MainDashboard layout in a 1280 by 760 window with a title
 * and logo icon.
 */
package main;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

public class Main extends Application {

    @Override
    public void start(Stage stage) throws Exception {
        Parent root = FXMLLoader.load(getClass().getResource("/views/MainDashboard.fxml"));
        stage.setTitle("تحليل النتائج");
        stage.getIcons().add(new Image(getClass().getResourceAsStream("/images/logo.png")));
        stage.setScene(new Scene(root, 1280, 760));
        stage.show();
    }

    public static void main(String[] args) {
        // launch builds this Application and calls start on the JavaFX thread.
        launch(args);
    }
}
