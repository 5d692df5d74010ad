package selsavan;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

// test helper: answers the modal dialogs the program shows, so no test waits on one

class Dialogs {
	static List<String> seen = new ArrayList<String>();

	// the next dialog that shows: its text fields get the texts in order, then the button is pressed
	static void answer(final String button, final String... texts) {
		run(false, button, texts);
	}

	// every dialog that shows gets its first button pressed, for as long as the test runs
	static void dismissAll() {
		run(true, null);
	}

	static void run(final boolean always, final String button, final String... texts) {
		Thread t = new Thread() {
			public void run() {
				for (int n = 0; always || n < 400; n++) {
					if (press(button, texts) && !always) return;
					try { Thread.sleep(50); } catch (InterruptedException e) { return; }
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	static boolean press(final String button, final String... texts) {
		for (final Window w : Window.getWindows()) {
			if (w instanceof JDialog && w.isShowing()) {
				try {
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							seen.add(((JDialog) w).getTitle() + ": " + text(w));
							List<JTextComponent> fields = new ArrayList<JTextComponent>();
							find(w, fields, JTextComponent.class);
							for (int i = 0; i < texts.length && i < fields.size(); i++) fields.get(i).setText(texts[i]);
							List<AbstractButton> buttons = new ArrayList<AbstractButton>();
							find(w, buttons, AbstractButton.class);
							for (AbstractButton b : buttons) {
								if (button == null || button.equals(b.getText())) { b.doClick(); return; }
							}
							w.dispose();
						}
					});
				} catch (Exception e) {}
				return true;
			}
		}
		return false;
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
