/*
 * Answers the program's modal dialogs from a test, so clicks that open them never block. A test
 * queues answers with answer, or calls dismissAll so that every unanswered dialog gets its first
 * button pressed. One daemon thread, started on the first call, polls the open windows every 50
 * ms, takes the next answer for each dialog it has not yet answered, and presses it on the Swing
 * event thread. Each answered dialog's title and text are kept in seen for tests to search.
 */
package selsavan;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

// test helper: answers the modal dialogs the program shows, in order, so no test waits on one

class Dialogs {
	/**
	 * Synchronized because the worker adds to it while tests read it.
	 */
	static List<String> seen = Collections.synchronizedList(new ArrayList<String>());
	static LinkedList<String[]> answers = new LinkedList<String[]>();
	/**
	 * Compared by identity, so each dialog takes one answer at most, however its contents change.
	 */
	static Set<Container> done = Collections.newSetFromMap(new IdentityHashMap<Container, Boolean>());
	static boolean dismissAll = false;
	static Thread worker;

	// the next new dialog: its text fields get the texts in order, then the button is pressed
	static synchronized void answer(String button, String... texts) {
		String[] a = new String[texts.length + 1];
		a[0] = button;
		System.arraycopy(texts, 0, a, 1, texts.length);
		answers.add(a);
		start();
	}

	// every dialog that no answer waits for gets its first button pressed
	static synchronized void dismissAll() {
		dismissAll = true;
		start();
	}

	/**
	 * null means nothing to answer yet; {null}, after dismissAll, means press the first button.
	 */
	static synchronized String[] next() {
		if (!answers.isEmpty()) return answers.removeFirst();
		return dismissAll ? new String[] {null} : null;
	}

	static void start() {
		// Only one worker ever runs; later calls just add to the queue.
		if (worker != null) return;
		worker = new Thread() {
			public void run() {
				while (true) {
					List<Container> shown = new ArrayList<Container>();
					for (Window w : Window.getWindows()) {
						if (w instanceof JDialog && w.isShowing()) shown.add(w);
						List<JInternalFrame> frames = new ArrayList<JInternalFrame>();
						// Option dialogs shown inside a desktop are internal frames, not windows,
						// so each window is searched for a JInternalFrame that holds a
						// JOptionPane.
						find(w, frames, JInternalFrame.class);		// the internal option dialogs
						for (JInternalFrame f : frames) {
							List<JOptionPane> panes = new ArrayList<JOptionPane>();
							find(f, panes, JOptionPane.class);
							if (f.isShowing() && !panes.isEmpty()) shown.add(f);
						}
					}
					for (final Container w : shown) {
						if (!done.contains(w)) {
							final String[] a = next();
							// With no answer queued, this pass stops, and the dialog stays open
							// until an answer arrives.
							if (a == null) break;
							done.add(w);
							try {
								Thread.sleep(300);		// JOptionPane resets its value once the dialog has shown
								SwingUtilities.invokeAndWait(new Runnable() {
									public void run() { press(w, a); }
								});
							} catch (Exception e) {}
						}
					}
					try { Thread.sleep(50); } catch (InterruptedException e) { return; }
				}
			}
		};
		worker.setDaemon(true);
		worker.start();
	}

	static void press(Container w, String[] a) {
		seen.add((w instanceof JDialog ? ((JDialog) w).getTitle() : ((JInternalFrame) w).getTitle()) + ": " + text(w));
		List<JTextComponent> fields = new ArrayList<JTextComponent>();
		find(w, fields, JTextComponent.class);
		// Text fields are filled in the order find meets them, depth first. Extra texts or extra
		// fields are ignored.
		for (int i = 1; i < a.length && i - 1 < fields.size(); i++) fields.get(i - 1).setText(a[i]);
		if (a.length == 1) {								// no texts: pick the first choice offered
			List<JComboBox> lists = new ArrayList<JComboBox>();
			find(w, lists, JComboBox.class);
			for (JComboBox c : lists) if (c.getSelectedIndex() < 0 && c.getItemCount() > 0) c.setSelectedIndex(0);
			List<JList> choices = new ArrayList<JList>();
			find(w, choices, JList.class);
			for (JList c : choices) if (c.getSelectedIndex() < 0 && c.getModel().getSize() > 0) c.setSelectedIndex(0);
		}
		List<AbstractButton> buttons = new ArrayList<AbstractButton>();
		find(w, buttons, AbstractButton.class);
		for (AbstractButton b : buttons) {
			// Clicks the first button whose text equals the answer, or simply the first button
			// when the answer is null.
			if (a[0] == null || a[0].equals(b.getText())) { b.doClick(); return; }
		}
		// A window with no matching button is closed instead, so the test does not hang on it.
		if (w instanceof Window) ((Window) w).dispose();
	}

	static String text(Component c) {
		String s = "";
		if (c instanceof JLabel) s += ((JLabel) c).getText() + " ";
		if (c instanceof JTextComponent && !(c instanceof JPasswordField)) s += ((JTextComponent) c).getText() + " ";
		if (c instanceof Container) for (Component k : ((Container) c).getComponents()) s += text(k);
		return s;
	}

	@SuppressWarnings("unchecked")
	static <T> void find(Component c, List<T> found, Class<T> type) {
		if (type.isInstance(c)) found.add((T) c);
		if (c instanceof Container) for (Component k : ((Container) c).getComponents()) find(k, found, type);
	}
}
