/*
 * Starts the JavaFX application by registering two bundled fonts and building the primary window
 * from an FXML layout and a stylesheet. It then sets the window's title and icon, installs a
 * filter for close requests and shows the window.
 */
package com.daldanor;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.text.Font;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class Main extends Application {

	@Override
	public void start(Stage primaryStage) throws Exception {

		// load font

		try {
			// Font loading is wrapped so that an exception raised while reading a font is printed
			// and the window still opens.
			Font.loadFont(this.getClass().getResourceAsStream("assets/fonts/AzoSans-Regular.ttf"), 12);
			Font.loadFont(this.getClass().getResourceAsStream("assets/fonts/AzoSans-Bold.ttf"), 12);
		} catch (Exception e) {
			System.out.println("Error loading font: " + e.getMessage());
		}

		// Load the layout from root_layout.fxml.
		Parent root = FXMLLoader.load(getClass().getResource("root_layout.fxml"));
		Scene scene = new Scene(root);
		scene.getStylesheets().add(getClass().getResource("style.css").toExternalForm());

		primaryStage.setScene(scene);
		primaryStage.setTitle("Daldanor SMS");

		// Set the application icon.
		primaryStage.getIcons().add(new Image(this.getClass().getResourceAsStream("assets/daldanor_icon_color.png")));

		// Window close requests
		primaryStage.getScene().getWindow().addEventFilter(WindowEvent.WINDOW_CLOSE_REQUEST, event -> closeWindowEvent(event));
		primaryStage.show();
	}

	/**
	 * Only logs the request and does not consume the event, so the window still closes.
	 */
	private void closeWindowEvent(WindowEvent event) {
		System.out.println("Window close request ...");
	}

	/**
	 * launch initialises the JavaFX toolkit and calls start on the JavaFX application thread.
	 */
	public static void main(String[] args) {
		launch(args);
	}

}
