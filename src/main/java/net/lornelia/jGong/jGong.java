package net.lornelia.jGong;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Timer;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

/**
 * Classe principale de l'application "jGong".
 * 
 * L'application installe dans la barre de tâches système
 * un menu contextuel.
 *
 */

public class jGong implements ActionListener
{
    // Attributs statiques et constantes
    public static double JAVA_VERSION = getVersion ();
    public static String	nomApp			= "jGong";
    public static String	versionApp		= "1.0";
    public static String	auteurApp		= "Jean DURAND";
    public static String	anneeApp		= "mars 2013";

    // Attributs de la classe
    private PopupMenu			_popup;
    private TrayIcon			_trayIcon;
    private SystemTray			_tray;
    private MenuItem 			_demarrerItem;
    private MenuItem 			_arreterItem;
    private fenAPropos			_fAPropos;
    private fenConfiguration	_fConfiguration;
    private fenGong				_fGong;
    
    private boolean 			_affichageImage;		// Affichage de l'image lors du gong
    private boolean 			_diffusionSon;
    private boolean 			_demarrageLancement;	// Lancement du timer au démarrage
    
    private int 				_dureeIntervallePrincipal;
    private int 				_dureeIntervalleSecondaire;
    public static int 			dureeSonGonPrincipal = 15;
    public static int 			dureeSonGonSecondaire = 3;
    
    private Timer				_timerPrincipal;
	private Timer				_timerSecondaire;
	private boolean				_etatDemarre;			// Indique si les timers sont démarrés
	
	private Clip				_clipPrincipal;			// Son pour l'intervalle principal
	private Clip				_clipSecondaire;		// Son pour l'intervalle secondaire
    
    // Constructeur
    public jGong()
    {
    	// Vérification que le système supporte le zone de notification
        if (!SystemTray.isSupported())
        {
            JOptionPane.showMessageDialog (null, "Impossible de mettre l'application dans la barre de tâche \"système\"...", nomApp+" "+versionApp, JOptionPane.ERROR_MESSAGE);
            // Returning here leaves configuration, sounds and timers unloaded.
            return;
        }
        
        // Création initiale du menu contextuel
        _popup = new PopupMenu ();

        // Image de notification dans la zone de notification du système	
        Image image = createImage ("images/icon_32.png", "tray icon");
        // A throwaway TrayIcon is built only to ask the platform for its tray icon size.
        int larg = new TrayIcon (image).getSize ().width-2; // Largeur de l'icône diminuée de 2 pixels
        // A height of -1 keeps the image's aspect ratio.
        _trayIcon = new TrayIcon (image.getScaledInstance (larg, -1, Image.SCALE_SMOOTH));
        _tray = SystemTray.getSystemTray ();
       
        // Création des items du menu
        MenuItem aProposItem = new MenuItem ("A propos de...");
        MenuItem configurationItem = new MenuItem ("Configuration");
        _demarrerItem = new MenuItem ("Démarrer le minuteur");
        _arreterItem = new MenuItem ("Arrêter le minuteur");
        MenuItem quitterItem = new MenuItem ("Quitter");
        
        // Ajout des items au menu
        _popup.add (aProposItem);
        _popup.add (configurationItem);
        _popup.addSeparator (); 
        _popup.add (_demarrerItem);
        _popup.add (_arreterItem);
        _popup.addSeparator (); 
        _popup.add (quitterItem);
        
        // Ajout du menu à l'icône
        _trayIcon.setPopupMenu(_popup);
       
        // Positionnement de l'icone contenant le menu dans la zone de notification
        try
        {
            _tray.add (_trayIcon);
         }
        catch (AWTException e)
        {
            JOptionPane.showMessageDialog (null, "Impossible de mettre l'application dans la barre de tâche \"système\"...", nomApp+" "+versionApp, JOptionPane.ERROR_MESSAGE);
            return;
        }
       
        // Listeners
        _trayIcon.addActionListener (new ActionListener ()
        {
            public void actionPerformed(ActionEvent e)
            {
            	JOptionPane.showMessageDialog (null, "This dialog box is run from System Tray");
            }
        });
 
        // All items share one listener, which tells them apart by label, so these labels must
        // match the strings in actionPerformed.
        aProposItem.addActionListener(this);
        configurationItem.addActionListener(this);
        _demarrerItem.addActionListener(this);
        _arreterItem.addActionListener(this);
        quitterItem.addActionListener(this);
    
        // Ajustage du statut du menu
        _demarrerItem.setEnabled (true);
        // Stop stays disabled until the timers run; demarreTimers and arreteTimers swap both
        // items.
        _arreterItem.setEnabled (false);
        
        // Chargement de la configuration
        chargeConfiguration ();
        
        // Chargement des sons
        chargeLesSons ();
        
        // Si le lancement du timer est automatique, on le démarre
        if (_demarrageLancement)
        {
        	// This runs after chargeConfiguration because the schedule uses the loaded durations.
        	demarreTimers ();
        }
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
    	/*
    	 *  Définition de l'action à réaliser en fonction de l'item
    	 *  de menu sur lequel l'utilisateur a cliqué. 
    	 */
    	
    	MenuItem item = (MenuItem) e.getSource ();
    	if ("A propos de...".equals (item.getLabel ())) // Méthode préférable à item.getLabel ().equals ()
    	{
    		afficheAPropos ();
    	}
    	if ("Configuration".equals (item.getLabel ())) // Méthode préférable à item.getLabel ().equals ()
    	{
    		afficheConfiguration ();
    	}
    	// The state check keeps a second start from scheduling a duplicate set of tasks.
    	if ("Démarrer le minuteur".equals (item.getLabel ()) && !_etatDemarre) // Méthode préférable à item.getLabel ().equals ()
    	{
    		demarreTimers ();
    	}
    	// Without the check, arreteTimers would call cancel on null timers.
    	if ("Arrêter le minuteur".equals (item.getLabel ()) && _etatDemarre) // Méthode préférable à item.getLabel ().equals ()
    	{
    		arreteTimers ();
    	}
    	if ("Quitter".equals (item.getLabel ())) // Méthode préférable à item.getLabel ().equals ()
    	{
    		quitter ();
    	}
    }
    
    /*
     *  Fonctions de "get" et "set" pour récupérer ou modifier les
     *  paramètres de configuration
     */

	public boolean getAffichageImage()
	{
		return _affichageImage;
	}

	public void setAffichageImage(boolean affichageImage)
	{
		this._affichageImage = affichageImage;
	}

	public boolean getDiffusionSon()
	{
		return _diffusionSon;
	}

	public void setDiffusionSon(boolean diffusionSon)
	{
		this._diffusionSon = diffusionSon;
	}
	
	public boolean getDemarrageLancement()
	{
		return _demarrageLancement;
	}

	public void setDemarrageLancement(boolean demarrageLancement)
	{
		this._demarrageLancement = demarrageLancement;
	}

	public int getDureeIntervallePrincipal()
	{
		return _dureeIntervallePrincipal;
	}

	public void setDureeIntervallePrincipal(int dureeIntervallePrincipal)
	{
		this._dureeIntervallePrincipal = dureeIntervallePrincipal;
	}

	public int getDureeIntervalleSecondaire()
	{
		return _dureeIntervalleSecondaire;
	}

	public void setDureeIntervalleSecondaire(int dureeIntervalleSecondaire)
	{
		this._dureeIntervalleSecondaire = dureeIntervalleSecondaire;
	}
	
	
	
    // Méthode utilitaire pour créer une image
    protected static Image createImage (String path, String description)
    {
        // The path is resolved relative to this class's package.
        URL imageURL = jGong.class.getResource (path);
        
        if (imageURL == null)
        {
	        System.err.println ("Resource not found: " + path);
	        // Callers get null when the resource is missing.
	        return null;
        }
        else
        {
        	return (new ImageIcon (imageURL, description)).getImage ();
        }
    }
    
    // Boite de dialogue "A propos de"
    private void afficheAPropos ()
    {
		// Création à la première utilisation
    	if (_fAPropos == null) 
    	{
    		_fAPropos = new fenAPropos (true);
    	}
    	_fAPropos.setVisible (true);
    }
    
    // Boite de dialogue "Configuration"
    private void afficheConfiguration ()
    {
		/*
		 * On crée la classe pour pouvoir y accéder ensuite de n'importe
		 * où dans l'application (ici actionPerformed).
		 */
    	if (_fConfiguration == null) 
    	{
    		// The window is created once and kept; actualise then reloads the current values into
    		// it on each opening.
    		_fConfiguration = new fenConfiguration (this);
    	}
    	
    	// On actualise l'affichage par rapport au valeurs en cours
    	_fConfiguration.actualise ();
    	
    	// Ouverture de la boite de réglage
    	_fConfiguration.setVisible (true);
    }
    
    // Boite de dialogue "Gong"
    private void afficheGong (int temps)
    {
    	// Création à la première utilisation
    	if (_fGong == null) 
    	{
    		_fGong = new fenGong (this);
    	}
    	// temps is given in milliseconds by actionPrincipale.
    	_fGong.affiche (temps);
    }
    
    // Fermeture de la boite de dialogue "Gong" si elle est visible
    private void cacheGong ()
    {
    	if (_fGong != null)
    		_fGong.setVisible (false);
    }
    
    /*
	 * Chargement des paramètres de configuration
	 */
	private void chargeConfiguration () 
    {
    	// Valeurs par défaut des paramètres.
    	setAffichageImage (true);
    	setDiffusionSon (true);
    	setDemarrageLancement (true);
    	// Defaults: a gong every 5 minutes, the second gong 30 seconds after each one.
    	setDureeIntervallePrincipal (5);
    	setDureeIntervalleSecondaire (30);
    	
    	// Lecture de la configuration à partir du fichier pour modifier ces
    	// valeurs par défaut.
    	BufferedReader lecteur = null;
    	try
    	{
	    	// A missing or unreadable file throws and leaves the defaults in place.
	    	FileInputStream fichier = new FileInputStream ("jGong.conf");
	    	InputStreamReader lecteurFlux = new InputStreamReader (fichier);
	    	lecteur = new BufferedReader (lecteurFlux);
	    	String ligne;
	    	
	    	// One key=value per line; keys match case-insensitively, unknown keys are ignored and
	    	// a repeated key keeps its last value.
	    	while ((ligne = lecteur.readLine ()) != null)
	    	{
	    		StringTokenizer st = new StringTokenizer (ligne, "=");
	    		// An empty line or one without a value makes nextToken throw; reading stops there
	    		// and values already read stay set.
	    		String key = st.nextToken ();
	    		String value = st.nextToken ();
	    		
	    		if (key.toLowerCase ().equals ("affichageimage"))
	    		{
	    			// Only "1" means true; any other value means false.
	    			if (value.equals ("1")) setAffichageImage (true); else setAffichageImage (false);
	    		}
	    		
	    		if (key.toLowerCase ().equals ("diffusionson"))
	    		{
	    			if (value.equals ("1")) setDiffusionSon (true); else setDiffusionSon (false);
	    		}
	    		
	    		if (key.toLowerCase ().equals ("demarragelancement"))
	    		{
	    			if (value.equals ("1")) setDemarrageLancement (true); else setDemarrageLancement (false);
	    		}
	    		
	    		// A non-numeric duration throws and likewise stops the reading.
	    		if (key.toLowerCase ().equals ("dureeintervalleprincipal"))
	    			setDureeIntervallePrincipal (Integer.parseInt (value));
	    		
	    		if (key.toLowerCase ().equals ("dureeintervallesecondaire"))
	    			setDureeIntervalleSecondaire (Integer.parseInt (value));
	    	}
	    	lecteur.close ();
    	}
    	catch (Exception exp) // Erreur de lecture du fichier de configuration
    	{
    		// Une ligne incorrecte arrête la lecture : le fichier est tout de même fermé
    		try { if (lecteur != null) lecteur.close (); } catch (Exception e) {}
    		return;
    	}
    }
    
    /*
	 * Chargement des fichiers audio
	 */
    private void chargeLesSons ()
    {
    	try
	    {
			// Both clips load in one try, so a failure on the first leaves the second unloaded
			// too; playback then fails and shows its own dialog.
			InputStream inputstream = getClass ().getResourceAsStream ("audio/gongP.wav");
			AudioInputStream audioInputStream = AudioSystem.getAudioInputStream (new BufferedInputStream (inputstream));
			_clipPrincipal = AudioSystem.getClip ();
			_clipPrincipal.open (audioInputStream);
			
			inputstream = getClass ().getResourceAsStream ("audio/gongS.wav");
			audioInputStream = AudioSystem.getAudioInputStream (new BufferedInputStream (inputstream));
			_clipSecondaire = AudioSystem.getClip ();
			_clipSecondaire.open (audioInputStream);
		}
	    catch (Exception e)
	    {
	    	JOptionPane.showMessageDialog (null, "Problème lors du chargement des fichiers audios...", nomApp+" "+versionApp, JOptionPane.ERROR_MESSAGE);
	    }
    }
    
    // Fonction de test pour vérifier que la configuration est cohérente
    private boolean verifieConfiguration ()
    {
    	// La durée de l'intervalle secondaire doit être plus courte que l'intervalle principal !
    	if (getDureeIntervalleSecondaire () >= getDureeIntervallePrincipal ()*60)
    	{
    		// Units differ: the secondary interval is in seconds, the principal in minutes, hence
    		// *60. With 5 minutes, any secondary value of 300 or more is refused.
    		JOptionPane.showMessageDialog (null, "Problème de configuration de "+nomApp+"...\nLa durée de l'exercice doit être plus court que l'intervalle entre deux exercices...", nomApp+" "+versionApp, JOptionPane.ERROR_MESSAGE);
    		return false;
    	}
    	else
    	{
    		return true;
    	}
    }
    
    /*
     * Sauvegarde de la configuration dans un fichier
     */
    public boolean sauvegardeConfiguration ()
    {
    	/*
    	 *  Si la configuration est incorrecte, la sauvegarde n'est pas
    	 *  réalisée.
    	 */
    	if (verifieConfiguration ())
    	{
	    	try
	    	{
	    		// Overwrites the file; keys and 1/0 values use exactly the form
	    		// chargeConfiguration reads back.
	    		FileWriter fichier = new FileWriter ("jGong.conf", false);
	    		BufferedWriter writer = new BufferedWriter (fichier);
	            PrintWriter sortie = new PrintWriter (writer);
	            
	            sortie.println ("affichageimage="			+ ((getAffichageImage () == true) ? "1" : "0"));
	            sortie.println ("diffusionson="				+ ((getDiffusionSon () == true) ? "1" : "0"));
	            sortie.println ("demarragelancement="		+ ((getDemarrageLancement () == true) ? "1" : "0"));
	            sortie.println ("dureeintervalleprincipal="	+ Integer.toString (getDureeIntervallePrincipal ()));
	            sortie.println ("dureeintervallesecondaire="	+ Integer.toString (getDureeIntervalleSecondaire ()));
	            sortie.close ();
	            
	            // Running timers keep their old schedule; new durations apply only at the next
	            // demarreTimers.
	            JOptionPane.showMessageDialog (null, "Sauvegarde de la configuration effectuée !\n Vous devez arrêter le minuteur et le redémarrer pour prendre en compte les modifications...", nomApp+" "+versionApp, JOptionPane.INFORMATION_MESSAGE);
	            return true;
	    	}
	    	catch (Exception e)
	    	{
	    		JOptionPane.showMessageDialog (null, "Problème lors de la sauvegarde de la configuration", nomApp+" "+versionApp, JOptionPane.ERROR_MESSAGE);
	    		return false;
	    	}
    	}
    	else
    	{
    		return false;
    	}
    }
    
    /*
     * Démarre les timers principal et secondaire
     */
    private void demarreTimers ()
    {
    	// Timers are created here because arreteTimers discards them: a cancelled Timer cannot
    	// take new tasks.
    	if (_timerPrincipal == null)
    	{
    		_timerPrincipal = new Timer ();
    	}
    	
    	// Below, durations become ms: with defaults the first principal gong fires at 300000 ms,
    	// the first secondary at 300000 + 30000 = 330000 ms, both then every 300000 ms. These are
    	// int products, so a period stays positive only up to 35791 minutes, and a period of 0
    	// makes scheduleAtFixedRate throw IllegalArgumentException.
    	if (_timerSecondaire == null)
    	{
    		_timerSecondaire = new Timer ();
    	}
    	
    	/*
    	 *  Démarre le timer principal avec la période définie dans les
    	 *  paramètres de configuration. Il appelle la fonction actionPrincipale
    	 *  lors de chaque intervalle.
    	 */
    	_timerPrincipal.scheduleAtFixedRate (new timerTaskPrincipal (this), _dureeIntervallePrincipal*60*1000, _dureeIntervallePrincipal*60*1000);
    	
    	/*
    	 *  Démarre le timer secondaire dont l'intervalle a légèrement décalé
    	 *  par rapport au timer principal (en respectant les paramètres
    	 *  de configuration). Il appelle la fonction actionSecondaire
    	 *  lors de chaque intervalle.
    	 */
    	_timerSecondaire.scheduleAtFixedRate (new timerTaskSecondaire (this), _dureeIntervallePrincipal*60*1000+_dureeIntervalleSecondaire*1000, _dureeIntervallePrincipal*60*1000);
    	
    	// Mise à jour de l'état
    	_etatDemarre = true;
    	_demarrerItem.setEnabled (false);
    	_arreterItem.setEnabled (true);
    }
    
    /*
     * Arrêt les timers
     */
    private void arreteTimers ()
    {
    	// Cancelling also ends each Timer's thread; the fields are null while stopped, so callers
    	// check _etatDemarre first.
    	_timerPrincipal.cancel ();
    	_timerSecondaire.cancel ();
    	_timerPrincipal = null;
    	_timerSecondaire = null;
    	
    	// Mise à jour de l'état
		_etatDemarre = false;
		_demarrerItem.setEnabled (true);
    	_arreterItem.setEnabled (false);
    }
    
    /*
     * action sur l'intervalle principal (début du gong dans faire l'exercice)
     */
    public void actionPrincipale ()
    {
    	// Called from the Timer's background thread, not the Swing event thread. Display time with
    	// defaults: (30 + 3) * 1000 = 33000 ms.
    	if (getAffichageImage ())
    		afficheGong ((_dureeIntervalleSecondaire+dureeSonGonSecondaire)*1000);
    	
    	if (getDiffusionSon ())
    	{
    		// If the clip failed to load it is null; the resulting exception is caught below and
    		// reported.
    		try
	        {
    			// A clip that already played sits at its end, so without rewinding start would
    			// play nothing.
    			_clipPrincipal.setFramePosition (0);
    			_clipPrincipal.start ();
	        }
    		catch (Exception exc)
    		{
    			JOptionPane.showMessageDialog (null, "Impossible de diffuser le son de début d'exercice...", nomApp+" "+versionApp, JOptionPane.ERROR_MESSAGE);
    		}
    	}
    }
    
    /*
     * action à la fin de l'intervalle secondaire (fin du gong après l'exercice)
     */
    public void actionSecondaire () 
    {
    	if (getAffichageImage ())
    	{
    	}
    	
    	if (getDiffusionSon ())
    	{
    		try
	        {
    			_clipSecondaire.setFramePosition (0);
    			_clipSecondaire.start ();
	        }
    		catch (Exception exc)
    		{
    			JOptionPane.showMessageDialog (null, "Impossible de diffuser le son de fin d'exercice...", nomApp+" "+versionApp, JOptionPane.ERROR_MESSAGE);
    		}
    	}
    }
    
    // Fermeture complète de l'application
    public void quitter ()
    {
    	_tray.remove (_trayIcon);
    	// Timers are cancelled only when running, since they are null otherwise.
    	if (_etatDemarre)
    	{
    		arreteTimers ();
    	}
        System.exit (0);
    }
	
	static double getVersion ()
	{
		String s = System.getProperty ("java.version");
		
		// Exemples de chaines renvoyées : 1.7.0_04 1.6.0_23 1.5.0_22

		int i = 0;
		int count = 0;
		// Keeps the text up to the second dot: "1.7.0_04" stops with i = 4 and is cut to "1.7",
		// giving 1.7. A string with fewer than two dots is parsed whole.
		while (i < s.length () && count < 2)
		{
			if (s.charAt (i) == '.')
				count ++;
			
			++ i;
		}

		// Coupure avant le deuxième point, s'il existe
		if (i != s.length ())
		{
			// i-1 drops the second dot itself.
			s = s.substring (0, i-1);
		}
	
		return Double.parseDouble (s);
	}
    
	public static void main (String[] args)
    {		
		// JAVA_VERSION is computed once, when the class loads.
		if (JAVA_VERSION < 1.6)
		{
            JOptionPane.showMessageDialog (null, "Votre version de Java ("+JAVA_VERSION+") n'est pas assez récente : il faut la version 1.6 ou supérieure...", nomApp+" "+versionApp, JOptionPane.ERROR_MESSAGE);
		}
		else
		{
			new jGong ();
		}
    }
}
