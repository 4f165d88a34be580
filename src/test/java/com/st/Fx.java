package com.st;

import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.stage.Window;

/** Runs code on the JavaFX thread and answers the dialogs that the program opens. */
public final class Fx {

    public static void start() {
        try {
            // Startup throws if the toolkit is already running, which lets every test class call
            // start.
            Platform.startup(() -> {});
        } catch (IllegalStateException alreadyStarted) {
            // one toolkit for the whole test run
        }
        // Keeps the toolkit alive when the last window closes, so later tests can still use it.
        Platform.setImplicitExit(false);
    }

    /**
     * Do not call this from the JavaFX thread: it would wait on itself until the timeout.
     */
    public static <T> T call(Callable<T> callable) throws Exception {
        FutureTask<T> task = new FutureTask<>(callable);
        Platform.runLater(task);
        // Waits at most 20 s. A callable's exception comes back wrapped in an ExecutionException.
        return task.get(20, TimeUnit.SECONDS);
    }

    public static void run(Runnable runnable) throws Exception {
        call(() -> {
            runnable.run();
            return null;
        });
    }

    /** Lets the event handlers and the updates they queued run to their end. */
    public static void settle() throws Exception {
        // Three empty round trips let the work that handlers queued, and what that work queues in
        // turn, run first. Deeper chains are not waited for.
        for (int i = 0; i < 3; i++) {
            call(() -> null);
        }
    }

    public static Optional<DialogPane> dialog() throws Exception {
        // The first showing window whose root is a DialogPane, as an Alert's is.
        return call(() -> Window.getWindows().stream()
                .filter(w -> w.isShowing() && w.getScene().getRoot() instanceof DialogPane)
                .map(w -> (DialogPane) w.getScene().getRoot()).findFirst());
    }

    public static DialogPane waitDialog() throws Exception {
        // Polls every 50 ms for at most 10 s.
        long end = System.currentTimeMillis() + 10000;
        Optional<DialogPane> pane = dialog();
        while (pane.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            pane = dialog();
        }
        return pane.orElseThrow(() -> new AssertionError("no dialog opened"));
    }

    /** Waits for a dialog, presses its button of that text and returns the dialog's text. */
    public static String answer(String buttonText) throws Exception {
        // The dialog's text is read before the button is fired, while the dialog is still open.
        DialogPane dialogPane = waitDialog();
        return call(() -> {
            String text = dialogPane.getContentText();
            // The button is matched by its visible text, and a missing one fails the test.
            dialogPane.getButtonTypes().stream().map(t -> (Button) dialogPane.lookupButton(t))
                    .filter(b -> b.getText().equals(buttonText)).findFirst()
                    .orElseThrow(() -> new AssertionError("no button " + buttonText)).fire();
            return text;
        });
    }
}
