package com.daldanor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextInputControl;
import javafx.stage.Stage;

/** Runs the program's window in the tests: the JavaFX toolkit, work on its thread, waits. */
public final class Fx {
	private static boolean started;
	private static Stage window;

	public static synchronized void start() throws InterruptedException {
		if (!started) {
			CountDownLatch latch = new CountDownLatch(1);
			Platform.startup(latch::countDown);
			latch.await();
			Platform.setImplicitExit(false);
			started = true;
		}
	}

	/**
	 * The program's window, opened once as Main opens it, in the working directory that the program
	 * expects. Once: a second Client would rebuild the shared ApiClient from a closed certificate
	 * stream, which the program never does.
	 */
	public static synchronized Stage window() throws Exception {
		if (window == null) {
			start();
			TestPole.certificates();
			Files.createDirectories(Paths.get("sql", "upgrades"));
			window = call(() -> {
				Stage stage = new Stage();
				new Main().start(stage);
				return stage;
			});
		}
		return window;
	}

	public static <T> T call(Callable<T> work) {
		FutureTask<T> task = new FutureTask<>(work);
		Platform.runLater(task);
		try {
			return task.get(30, TimeUnit.SECONDS);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings("unchecked")
	public static <T extends Node> T lookup(Stage stage, String id) {
		return (T) stage.getScene().lookup("#" + id);
	}

	public static void fire(Stage stage, String id) {
		call(() -> {
			((ButtonBase) lookup(stage, id)).fire();
			return null;
		});
	}

	/** Sets the text of a field or label, as typing into it would. */
	public static void setText(Stage stage, String id, String text) {
		call(() -> {
			Node node = lookup(stage, id);
			if (node instanceof TextInputControl) {
				((TextInputControl) node).setText(text);
			} else {
				((Labeled) node).setText(text);
			}
			return null;
		});
	}

	public static String text(Stage stage, String id) {
		return call(() -> ((Labeled) lookup(stage, id)).getText());
	}

	/** Connects the window to the pole, as a user does with the host field and Connect. */
	public static void connect(Stage window, TestPole pole) throws InterruptedException {
		setText(window, "hostField", pole.host());
		fire(window, "connectButton");
		waitForText(window, "statusLabel", "Connected to " + pole.host(), 20);
	}

	/** Waits until the condition holds or the time is up; the caller asserts what it needs after. */
	public static void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
	}

	public static void waitForText(Stage stage, String id, String expected, int seconds) throws InterruptedException {
		waitFor(() -> expected.equals(text(stage, id)), seconds);
		assertEquals(expected, text(stage, id));
	}
}
