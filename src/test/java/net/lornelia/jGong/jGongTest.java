/*
 * Drives jGong end to end in the test JVM, the way main starts it. Each test writes jGong.conf,
 * builds the application, then works its tray icon's popup menu, windows and timer. Results are
 * checked through the getters, the config file on disk and how much the sound capture file grows.
 * Helpers fire actions on the event thread and poll windows every 50 ms, so tests wait on real
 * time. Cleanup after each test stops any running timer and removes icons and windows, so the next
 * test finds exactly one tray icon.
 */
package net.lornelia.jGong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.Robot;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JWindow;

import org.junit.After;
import org.junit.Test;

/**
 * Essais de jGong tel que main le lance : l'icône dans la zone de notification (trayer), son menu,
 * ses fenêtres et les sons joués sur le faux périphérique de stubs/asound.conf.
 */
public class jGongTest
{
	// Fichier où le faux périphérique audio écrit ce qu'il joue (stubs/asound.conf)
	static final File SON = new File("/tmp/jGong-son.raw");
	/**
	 * Config file in the working directory; each launch deletes it or overwrites it first.
	 */
	static final File CONF = new File("jGong.conf");
	/**
	 * Baseline config with image and sound on, no autostart, main interval 1 and secondary 2.
	 * Tests derive variants with replace(), which relies on each key appearing once in exactly
	 * this spelling.
	 */
	static final String CONF_STANDARD = "affichageimage=1\ndiffusionson=1\ndemarragelancement=0\ndureeintervalleprincipal=1\ndureeintervallesecondaire=2\n";

	/**
	 * Application under test, set by lance; nettoie uses it to decide whether a timer may be
	 * running.
	 */
	private jGong _app;

	/**
	 * item() asserts exactly one icon, so the timer check must run before the icons are removed.
	 */
	@After
	public void nettoie() throws Exception
	{
		// Arrête le minuteur s'il tourne, puis retire l'icône et les fenêtres
		if (_app != null && item("Arrêter le minuteur").isEnabled())
			choisit("Arrêter le minuteur");
		// Removing every icon keeps item()'s single-icon assertion true for the next launch.
		for (TrayIcon icone : SystemTray.getSystemTray().getTrayIcons())
			SystemTray.getSystemTray().remove(icone);
		// Sur le fil des événements : Swing y ferme déjà de lui-même le propriétaire des boîtes de
		// message, et une fermeture lancée d'ailleurs en même temps peut attendre sans fin
		surFil(() -> {
			for (Window fenetre : Window.getWindows())
				fenetre.dispose();
		});
	}

	// ---------------------------------------------------------------- Outils

	// Crée jGong comme main, à partir du fichier de configuration donné (null : pas de fichier)
	void lance(String conf) throws Exception
	{
		// Deleting first makes a null conf mean no file at all, which fichierConfiguration checks
		// against the defaults 5 and 30.
		CONF.delete();
		if (conf != null)
			Files.write(CONF.toPath(), conf.getBytes("UTF-8"));
		// Callers use item() right after this, so the tray icon must exist once the constructor
		// returns.
		_app = new jGong();
	}

	/**
	 * Finds a popup entry by exact label on the single tray icon, and fails if there is not
	 * exactly one icon or the label is absent.
	 */
	static MenuItem item(String libelle)
	{
		TrayIcon[] icones = SystemTray.getSystemTray().getTrayIcons();
		assertEquals(1, icones.length);
		PopupMenu menu = icones[0].getPopupMenu();
		for (int i = 0; i < menu.getItemCount(); i++)
			if (menu.getItem(i).getLabel().equals(libelle))
				return menu.getItem(i);
		throw new AssertionError("Pas d'item " + libelle);
	}

	// Lance l'action sur le fil des événements, comme un vrai clic, et attend qu'il soit libre
	static void surFil(Runnable action) throws Exception
	{
		// The action is queued rather than run with invokeAndWait. If it opens a modal box, the
		// empty runnable below still runs inside the box's event loop, so this call returns
		// instead of blocking until the box is closed.
		EventQueue.invokeLater(action);
		EventQueue.invokeAndWait(() -> {});
	}

	static void choisit(String libelle) throws Exception
	{
		MenuItem item = item(libelle);
		// Dispatching ACTION_PERFORMED reaches the item's listeners as a menu click would, without
		// opening the native menu.
		surFil(() -> item.dispatchEvent(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, libelle)));
	}

	// Composants d'un type donné, dans l'ordre de la fenêtre
	static <T> List<T> composants(Container conteneur, Class<T> type)
	{
		// Depth-first walk in which each match is added before its children. Lists therefore
		// follow the window's nesting order, and tests index them by position.
		List<T> liste = new ArrayList<T>();
		for (Component c : conteneur.getComponents())
		{
			if (type.isInstance(c))
				liste.add(type.cast(c));
			if (c instanceof Container)
				liste.addAll(composants((Container) c, type));
		}
		return liste;
	}

	/**
	 * Polls up to 100 times at 50 ms, about 5 s, and returns the first showing window of the type;
	 * hidden or disposed windows are skipped.
	 */
	static <T extends Window> T fenetreVisible(Class<T> type) throws Exception
	{
		for (int i = 0; i < 100; i++)
		{
			for (Window fenetre : Window.getWindows())
				if (type.isInstance(fenetre) && fenetre.isShowing())
					return type.cast(fenetre);
			Thread.sleep(50);
		}
		throw new AssertionError("Aucune fenêtre " + type.getSimpleName());
	}

	/**
	 * Returns the first button with exactly this text, in component order.
	 */
	static AbstractButton bouton(Container fenetre, String texte)
	{
		for (AbstractButton b : composants(fenetre, AbstractButton.class))
			if (texte.equals(b.getText()))
				return b;
		throw new AssertionError("Pas de bouton " + texte);
	}

	// Attend la boîte de message ouverte par jGong, la ferme et renvoie son texte
	static String fermeBoite() throws Exception
	{
		for (int i = 0; i < 100; i++)
		{
			for (Window fenetre : Window.getWindows())
			{
				List<JOptionPane> boites = composants(fenetre, JOptionPane.class);
				// Requiring a showing JDialog skips hidden dialogs that Window.getWindows still
				// lists.
				if (fenetre instanceof JDialog && fenetre.isShowing() && !boites.isEmpty())
				{
					// Setting the value closes the option pane's dialog as if OK were pressed. The
					// message is read afterwards and still holds the text.
					surFil(() -> boites.get(0).setValue(JOptionPane.OK_OPTION));
					return boites.get(0).getMessage().toString();
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("Aucune boîte de message");
	}

	/**
	 * Returns true as soon as the showing state equals visible, polling every 50 ms until ms
	 * elapse, then checks once more. A false result means the state stayed different for the whole
	 * wait.
	 */
	static boolean attendVisible(Window fenetre, boolean visible, long ms) throws Exception
	{
		// The sleep sits in the update clause, so it only runs after a failed check.
		for (long fin = System.currentTimeMillis() + ms; System.currentTimeMillis() < fin; Thread.sleep(50))
			if (fenetre.isShowing() == visible)
				return true;
		return fenetre.isShowing() == visible;
	}

	// ---------------------------------------------------------------- Les tâches

	@Test
	public void demarrage() throws Exception
	{
		lance("affichageimage=0\ndiffusionson=1\ndemarragelancement=0\ndureeintervalleprincipal=7\ndureeintervallesecondaire=40\n");

		// Separators carry the label "-" and are skipped, so only real entries are compared, in
		// order.
		PopupMenu menu = SystemTray.getSystemTray().getTrayIcons()[0].getPopupMenu();
		List<String> libelles = new ArrayList<String>();
		for (int i = 0; i < menu.getItemCount(); i++)
			if (!menu.getItem(i).getLabel().equals("-"))
				libelles.add(menu.getItem(i).getLabel());
		assertEquals(Arrays.asList("A propos de...", "Configuration", "Démarrer le minuteur", "Arrêter le minuteur", "Quitter"), libelles);

		assertFalse(_app.getAffichageImage());
		assertTrue(_app.getDiffusionSon());
		assertFalse(_app.getDemarrageLancement());
		assertEquals(7, _app.getDureeIntervallePrincipal());
		assertEquals(40, _app.getDureeIntervalleSecondaire());
		assertTrue(item("Démarrer le minuteur").isEnabled());
		assertFalse(item("Arrêter le minuteur").isEnabled());

		// Activation de l'icône (double clic)
		TrayIcon icone = SystemTray.getSystemTray().getTrayIcons()[0];
		// Calls the icon's first action listener as a double click would. invokeLater leaves the
		// test thread free to go on to fermeBoite while the listener shows its box.
		EventQueue.invokeLater(() -> icone.getActionListeners()[0].actionPerformed(new ActionEvent(icone, ActionEvent.ACTION_PERFORMED, null)));
		assertEquals("This dialog box is run from System Tray", fermeBoite());
	}

	@Test
	public void demarrageAutomatique() throws Exception
	{
		lance(CONF_STANDARD.replace("demarragelancement=0", "demarragelancement=1"));
		// demarragelancement=1 starts the timer at launch, so the two timer entries swap their
		// enabled states.
		assertFalse(item("Démarrer le minuteur").isEnabled());
		assertTrue(item("Arrêter le minuteur").isEnabled());
	}

	@Test
	public void aPropos() throws Exception
	{
		lance(CONF_STANDARD);
		choisit("A propos de...");
		fenAPropos fenetre = fenetreVisible(fenAPropos.class);

		List<String> textes = new ArrayList<String>();
		for (JLabel label : composants(fenetre, JLabel.class))
			textes.add(label.getText());
		// containsAll ignores extra labels and their order, and the full list is printed on
		// failure.
		assertTrue(textes.toString(), textes.containsAll(Arrays.asList("jGong 1.0", "Site : http://gong-minuteur.example", "Auteur : Jean DURAND")));

		// Once surFil returns the click has been handled, so the window must already be hidden.
		surFil(bouton(fenetre, "OK")::doClick);
		assertFalse(fenetre.isShowing());
	}

	@Test
	public void configuration() throws Exception
	{
		lance(CONF_STANDARD);
		choisit("Configuration");
		fenConfiguration fenetre = fenetreVisible(fenConfiguration.class);
		List<JCheckBox> cases = composants(fenetre, JCheckBox.class);
		List<JTextField> champs = composants(fenetre, JTextField.class);
		// Boxes and fields are taken by position: boxes 0 to 2 match affichageimage, diffusionson
		// and demarragelancement, and fields 0 and 1 hold the two durations from CONF_STANDARD.
		assertTrue(cases.get(0).isSelected());
		assertTrue(cases.get(1).isSelected());
		assertFalse(cases.get(2).isSelected());
		assertEquals("1", champs.get(0).getText());
		assertEquals("2", champs.get(1).getText());

		// Annuler ne change rien
		champs.get(0).setText("9");
		surFil(bouton(fenetre, "Annuler")::doClick);
		assertFalse(fenetre.isShowing());
		assertEquals(1, _app.getDureeIntervallePrincipal());
		// After Annuler the file must still equal the baseline byte for byte.
		assertEquals(CONF_STANDARD, new String(Files.readAllBytes(CONF.toPath()), "UTF-8"));

		// Enregistrer écrit les nouvelles valeurs
		choisit("Configuration");
		// The same window instance is reopened and its fields are reloaded from the application,
		// so the "9" typed before cancelling is gone. The component lists gathered earlier stay
		// valid.
		assertEquals("1", champs.get(0).getText());
		cases.get(0).setSelected(false);
		cases.get(2).setSelected(true);
		champs.get(0).setText("10");
		champs.get(1).setText("45");
		surFil(bouton(fenetre, "Enregistrer")::doClick);
		assertTrue(fermeBoite().startsWith("Sauvegarde de la configuration effectuée !"));
		assertFalse(fenetre.isShowing());
		// The file keeps lowercase keys in this order, and sound, left untouched, stays 1.
		assertEquals(Arrays.asList("affichageimage=0", "diffusionson=1", "demarragelancement=1", "dureeintervalleprincipal=10", "dureeintervallesecondaire=45"),
				Files.readAllLines(CONF.toPath()));
	}

	@Test
	public void minuteur() throws Exception
	{
		// Image off, so only sound is observed on a one-minute main interval with a 2 s secondary.
		lance(CONF_STANDARD.replace("affichageimage=1", "affichageimage=0"));
		long taille = SON.length();
		choisit("Démarrer le minuteur");
		long debut = System.currentTimeMillis();
		assertFalse(item("Démarrer le minuteur").isEnabled());
		assertTrue(item("Arrêter le minuteur").isEnabled());

		// Gong de début après une minute, gong de fin deux secondes plus tard
		Thread.sleep(58000);
		// At 58 s the capture must not have grown yet, which bounds the first gong from below; the
		// loop then waits until 62 s at most.
		assertEquals(taille, SON.length());
		while (SON.length() == taille && System.currentTimeMillis() - debut < 62000)
			Thread.sleep(50);
		long debutGong = System.currentTimeMillis() - debut;
		// Growth above 24000 bytes marks the start gong, whereas gongFin bounds the end gong at
		// 24000 or less.
		assertTrue("gong de début à " + debutGong + " ms", SON.length() > taille + 24000);
		taille = SON.length();
		while (SON.length() == taille && System.currentTimeMillis() - debut < 65000)
			Thread.sleep(50);
		long finGong = System.currentTimeMillis() - debut;
		// The second growth must come more than 1.5 s after the first.
		assertTrue("gong de fin à " + finGong + " ms", SON.length() > taille && finGong - debutGong > 1500);

		// Après l'arrêt, plus aucun gong
		choisit("Arrêter le minuteur");
		assertTrue(item("Démarrer le minuteur").isEnabled());
		assertFalse(item("Arrêter le minuteur").isEnabled());
		taille = SON.length();
		// Sleeps until 125 s after the start, covering the moments a second cycle would have
		// sounded, about 120 s and 122 s.
		Thread.sleep(125000 - (System.currentTimeMillis() - debut));
		assertEquals(taille, SON.length());
	}

	@Test
	public void gongDebut() throws Exception
	{
		// Fenêtre blanche sous le gong, pour voir la capture de l'écran assombrie
		JWindow fond = new JWindow();
		// A white window in the top-left corner, under the pixel sampled as coin.
		fond.getContentPane().setBackground(Color.WHITE);
		fond.setBounds(0, 0, 200, 200);
		fond.setVisible(true);
		lance(CONF_STANDARD.replace("dureeintervallesecondaire=2", "dureeintervallesecondaire=1"));
		long taille = SON.length();
		Robot robot = new Robot();

		// Affiché (1 + 3) secondes, puis masqué par lui-même
		_app.actionPrincipale();
		fenGong gong = fenetreVisible(fenGong.class);
		// The gong window must cover the whole screen.
		assertEquals(Toolkit.getDefaultToolkit().getScreenSize(), gong.getSize());
		Thread.sleep(1500);
		assertTrue(SON.length() > taille + 24000);
		Color centre = robot.getPixelColor(gong.getWidth() / 2, gong.getHeight() / 2);
		Color coin = robot.getPixelColor(10, 10);
		// The centre must be exactly this colour. The corner above the white window must have a
		// red between 20 and 100, showing a darkened capture rather than plain white.
		assertEquals(new Color(0xb8860b), centre);
		assertTrue(coin.toString(), coin.getRed() > 20 && coin.getRed() < 100);
		// With 1.5 s already slept, the window must stay shown 2 s more (3.5 s in all) and hide
		// within 3.5 s after that (7 s in all), bracketing the 4 s display.
		assertFalse(attendVisible(gong, false, 2000));
		assertTrue(attendVisible(gong, false, 3500));

		// Masqué dès qu'on clique
		_app.actionPrincipale();
		// The second call shows the same fenGong instance again.
		assertTrue(attendVisible(gong, true, 2000));
		Thread.sleep(1200);
		robot.mouseMove(gong.getWidth() / 2, gong.getHeight() / 2);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		// A real left click at the centre must hide it within 1.5 s, well before the 4 s timed
		// hide.
		assertTrue(attendVisible(gong, false, 1500));
	}

	@Test
	public void gongFin() throws Exception
	{
		lance(CONF_STANDARD);
		long taille = SON.length();
		// Called from the test thread; growth between 1 and 24000 bytes marks the shorter end
		// gong.
		_app.actionSecondaire();
		Thread.sleep(1000);
		assertTrue(SON.length() > taille && SON.length() <= taille + 24000);

		_app.setDiffusionSon(false);
		taille = SON.length();
		_app.actionSecondaire();
		Thread.sleep(1000);
		// With sound off, the capture must not grow at all.
		assertEquals(taille, SON.length());
	}

	// Programme lancé par l'essai quitter, dans une autre JVM
	public static void main(String[] args) throws Exception
	{
		// Runs in the child JVM started by quitter. The shutdown hook prints the icon count left
		// at exit, so selecting Quitter must remove the icon before the JVM ends.
		jGong.main(args);
		Runtime.getRuntime().addShutdownHook(new Thread(() -> System.out.println("icones=" + SystemTray.getSystemTray().getTrayIcons().length)));
		choisit("Quitter");
	}

	@Test
	public void quitter() throws Exception
	{
		Files.write(CONF.toPath(), CONF_STANDARD.getBytes("UTF-8"));
		// Uses the same java executable and classpath as the test JVM, with errors merged into
		// quitter.log.
		Process programme = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), jGongTest.class.getName()).redirectErrorStream(true).redirectOutput(new File("quitter.log")).start();
		// waitFor returns false if the child has not exited within 60 s.
		assertTrue(programme.waitFor(60, TimeUnit.SECONDS));
		String sortie = new String(Files.readAllBytes(new File("quitter.log").toPath()), "UTF-8");
		// The log content serves as the failure message for both checks.
		assertEquals(sortie, 0, programme.exitValue());
		assertTrue(sortie, sortie.contains("icones=0"));
	}

	// ---------------------------------------------------------------- Règles

	@Test
	public void fichierConfiguration() throws Exception
	{
		// Fichier absent : valeurs par défaut (et donc minuteur lancé)
		lance(null);
		assertTrue(_app.getAffichageImage() && _app.getDiffusionSon() && _app.getDemarrageLancement());
		assertEquals(5, _app.getDureeIntervallePrincipal());
		assertEquals(30, _app.getDureeIntervalleSecondaire());
		// Each lance adds a new icon and item() requires exactly one, so cleanup must run between
		// launches.
		nettoie();

		// Clés en majuscules, toute valeur autre que 1 éteint la case
		lance("AffichageImage=0\nDIFFUSIONSON=oui\nDemarrageLancement=0\nDureeIntervallePrincipal=8\n");
		// Key case is ignored, and "oui" counts as off because only 1 turns a setting on.
		assertFalse(_app.getAffichageImage() || _app.getDiffusionSon() || _app.getDemarrageLancement());
		assertEquals(8, _app.getDureeIntervallePrincipal());
		nettoie();

		// Une ligne sans valeur arrête la lecture
		lance("affichageimage=0\ndemarragelancement=0\ndiffusionson\ndureeintervalleprincipal=8\n");
		assertFalse(_app.getAffichageImage());
		assertFalse(_app.getDemarrageLancement());
		assertTrue(_app.getDiffusionSon());
		assertEquals(5, _app.getDureeIntervallePrincipal());
	}

	@Test
	public void configurationRefusee() throws Exception
	{
		lance(CONF_STANDARD);
		choisit("Configuration");
		fenConfiguration fenetre = fenetreVisible(fenConfiguration.class);
		List<JTextField> champs = composants(fenetre, JTextField.class);

		// Exercice de 60 s pour un intervalle d'une minute
		champs.get(1).setText("60");
		surFil(bouton(fenetre, "Enregistrer")::doClick);
		// The refused save keeps the window open, restores the field to 2, and leaves both the
		// application and the file unchanged.
		assertTrue(fermeBoite().startsWith("Problème de configuration de jGong..."));
		assertTrue(fenetre.isShowing());
		assertEquals(2, _app.getDureeIntervalleSecondaire());
		assertEquals("2", champs.get(1).getText());
		assertEquals(CONF_STANDARD, new String(Files.readAllBytes(CONF.toPath()), "UTF-8"));

		// Durée effacée : rien n'est enregistré ni appliqué
		composants(fenetre, JCheckBox.class).get(0).setSelected(false);
		champs.get(0).setText("");
		surFil(bouton(fenetre, "Enregistrer")::doClick);
		assertTrue(fenetre.isShowing());
		assertTrue(_app.getAffichageImage());
		assertEquals("1", champs.get(0).getText());
		assertEquals(CONF_STANDARD, new String(Files.readAllBytes(CONF.toPath()), "UTF-8"));

		// Seuls les chiffres tapés entrent dans les durées
		for (char touche : "a7".toCharArray())
			surFil(() -> champs.get(1).dispatchEvent(new KeyEvent(champs.get(1), KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, touche)));
		assertEquals("27", champs.get(1).getText());
	}

	@Test
	public void version()
	{
		// java.version is saved and restored in finally so later tests in this JVM see the real
		// value. The cases cover the old "1.x" form, a dotted major form and a bare number.
		String version = System.getProperty("java.version");
		try
		{
			System.setProperty("java.version", "1.7.0_04");
			assertEquals(1.7, jGong.getVersion(), 0.0);
			System.setProperty("java.version", "17.0.15");
			assertEquals(17.0, jGong.getVersion(), 0.0);
			System.setProperty("java.version", "21");
			assertEquals(21.0, jGong.getVersion(), 0.0);
		}
		finally
		{
			System.setProperty("java.version", version);
		}
	}
}
