package net.lornelia.jGong;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Settings window that edits the five options held by jGong and writes them to disk through it. It
 * is hidden, not disposed, so actualise must be called before each display.
 */
class fenConfiguration extends JFrame implements ActionListener, ItemListener, KeyListener 
{		
	private static final long serialVersionUID = 1L;
	private JButton _bEnregistrer = null;
	private JButton _bAnnuler = null;
	private jGong _app = null;
	private JCheckBox _cbAffichageImage;
	private JCheckBox _cbDemarrageLancement;
	private JCheckBox _cbDiffusionSon;
	private JTextField _tfDureeIntervallePrincipal;
	private JTextField _tfDureeIntervalleSecondaire;
	private boolean _affichageImage;
	private boolean _diffusionSon;
	private boolean _demarrageLancement;
	private int _dureeIntervallePrincipal;
	private int _dureeIntervalleSecondaire;
	
	public fenConfiguration(jGong app)
	{
		super();
		
		_app = app;
		
		// Titre
		setTitle("Configuration");
		
		// Création du panel de saisie
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setBorder(BorderFactory.createEmptyBorder(30, 30, 30, 30));
		getContentPane().add(panel);

		// Afficher l'image au démarrage de l'exercice
		JPanel pAffichageImage = new JPanel(new FlowLayout(FlowLayout.CENTER));
		JLabel labelExecution = new JLabel("Affichage du gong au d\u00e9but de l'exercice :");
		labelExecution.setFont(labelExecution.getFont().deriveFont(12.0f));
		pAffichageImage.add(labelExecution);
		_cbAffichageImage = new JCheckBox();
		_cbAffichageImage.addItemListener(this);
		pAffichageImage.add(_cbAffichageImage);
		pAffichageImage.setAlignmentX(Component.CENTER_ALIGNMENT);		
		panel.add(pAffichageImage);
		panel.add(Box.createRigidArea(new Dimension(0, 5)));
		
		// Diffuser le son du gong au début de l'exercice
		JPanel pDiffusionSon = new JPanel(new FlowLayout(FlowLayout.CENTER));
		labelExecution = new JLabel("Diffusion du son du gong :");
		labelExecution.setFont(labelExecution.getFont().deriveFont(12.0f));
		pDiffusionSon.add(labelExecution);
		_cbDiffusionSon = new JCheckBox();
		_cbDiffusionSon.addItemListener(this);
		pDiffusionSon.add(_cbDiffusionSon);
		pDiffusionSon.setAlignmentX(Component.CENTER_ALIGNMENT);		
		panel.add(pDiffusionSon);
		panel.add(Box.createRigidArea(new Dimension(0, 5)));

		// Lancer le compteur lorsque le programme démarre
		JPanel pDemarrageLancement = new JPanel(new FlowLayout(FlowLayout.CENTER));
		labelExecution = new JLabel("D\u00e9marrage du minuteur au lancement de jGong :");
		labelExecution.setFont(labelExecution.getFont().deriveFont(12.0f));
		pDemarrageLancement.add(labelExecution);
		_cbDemarrageLancement = new JCheckBox();
		_cbDemarrageLancement.addItemListener(this);
		pDemarrageLancement.add(_cbDemarrageLancement);
		pDemarrageLancement.setAlignmentX(Component.CENTER_ALIGNMENT);		
		panel.add(pDemarrageLancement);
		panel.add(Box.createRigidArea(new Dimension(0, 5)));
		
		// Fin de l'intervalle princiapl
		JPanel pDureeIntervallePrincipal = new JPanel(new FlowLayout(FlowLayout.CENTER));
		labelExecution = new JLabel("Dur\u00e9e de l'intervalle (en minutes) :");
		labelExecution.setFont(labelExecution.getFont().deriveFont(12.0f));
		pDureeIntervallePrincipal.add(labelExecution);
		_tfDureeIntervallePrincipal = new JTextField(5);
		_tfDureeIntervallePrincipal.addKeyListener(this);
		pDureeIntervallePrincipal.add(_tfDureeIntervallePrincipal);
		pDureeIntervallePrincipal.setAlignmentX(Component.CENTER_ALIGNMENT);
		panel.add(pDureeIntervallePrincipal);
		panel.add(Box.createRigidArea(new Dimension(0, 5)));
		
		// Fin de l'intervalle second (le gong)
		JPanel pDureeIntervalleSecondaire = new JPanel(new FlowLayout(FlowLayout.CENTER));
		labelExecution = new JLabel("Dur\u00e9e de l'exercice (en secondes) :");
		labelExecution.setFont(labelExecution.getFont().deriveFont(12.0f));
		pDureeIntervalleSecondaire.add(labelExecution);
		_tfDureeIntervalleSecondaire = new JTextField(5);
		_tfDureeIntervalleSecondaire.addKeyListener(this);
		pDureeIntervalleSecondaire.add(_tfDureeIntervalleSecondaire);
		pDureeIntervalleSecondaire.setAlignmentX(Component.CENTER_ALIGNMENT);
		panel.add(pDureeIntervalleSecondaire);
		panel.add(Box.createRigidArea(new Dimension(0, 15)));
		
		JPanel pBoutons = new JPanel(new FlowLayout(FlowLayout.CENTER));
		_bEnregistrer = new JButton("Enregistrer");
		_bEnregistrer.addActionListener(this);
		pBoutons.add(_bEnregistrer);
		_bAnnuler = new JButton("Annuler");
		_bAnnuler.addActionListener(this);
		pBoutons.add(_bAnnuler);
		pBoutons.setAlignmentX(Component.CENTER_ALIGNMENT);
		panel.add(pBoutons);
		
		pack();
		
		// Centrage automatique de la fenêtre
		this.setLocationRelativeTo(null);
	}
	
	@Override
	public void keyPressed(KeyEvent ke) 
	{
	}

	@Override
	public void keyReleased(KeyEvent ke) 
	{
	}

	@Override
	public void keyTyped(KeyEvent ke) 
	{
		char key = ke.getKeyChar();
		
		// VK_0..VK_9 have the same codes as the characters '0'..'9'. Every other typed character
		// is consumed, including '-', so negative values cannot be typed.
		if(key < KeyEvent.VK_0 || key > KeyEvent.VK_9)
			ke.consume();			
	}

	@Override
	public void actionPerformed(ActionEvent ae) 
	{
		// Si on a sélectionné le bouton Enregistrer
		if(this._bEnregistrer == ae.getSource())
		{
			// Si on a pu enregistrer la modifications
			if(this.enregistre())
			{
				// On fermer la fenêtre de confuguration
				this.setVisible(false);		
			}
		}
		// Si on a sélctionner le bouton Annuler
		else if(this._bAnnuler == ae.getSource())
		{
			// On ferme généreusement la fenêtre de configuration
			this.setVisible(false);
		}
	}

	@Override
	public void itemStateChanged(ItemEvent ie) 
	{
	}
	
	/**
	 * Snapshots the app's current values so enregistre can roll back if saving fails. If it was
	 * never called, the snapshot still holds false and 0, and a failed save would write those
	 * back.
	 */
	public void actualise()
	{
		// Cache les valeurs actuelles
		this._affichageImage = this._app.getAffichageImage();
		this._diffusionSon = this._app.getDiffusionSon();
		this._demarrageLancement = this._app.getDemarrageLancement();
		this._dureeIntervallePrincipal = this._app.getDureeIntervallePrincipal();
		this._dureeIntervalleSecondaire = this._app.getDureeIntervalleSecondaire();
		
		// Initialise les valeurs des widgets
		this._cbAffichageImage.setSelected(this._app.getAffichageImage());
		this._cbDiffusionSon.setSelected(this._app.getDiffusionSon());
		this._cbDemarrageLancement.setSelected(this._app.getDemarrageLancement());
		this._tfDureeIntervallePrincipal.setText(Integer.toString(this._app.getDureeIntervallePrincipal()));
		this._tfDureeIntervalleSecondaire.setText(Integer.toString(this._app.getDureeIntervalleSecondaire()));
	}
	
	/**
	 * Pushes all five widget values into the app first, then saves. On failure, or when a duration
	 * is not a number, all five are restored from the snapshot and the widgets are refilled.
	 * Returns true only when the save succeeded.
	 */
	private boolean enregistre()
	{
		// Remplis les variables actuelles avec les valeurs des widgets
		this._app.setAffichageImage(this._cbAffichageImage.isSelected());
		this._app.setDiffusionSon(this._cbDiffusionSon.isSelected());
		this._app.setDemarrageLancement(this._cbDemarrageLancement.isSelected());
		boolean dureesValides = true;
		try
		{
			this._app.setDureeIntervallePrincipal(Integer.parseInt(this._tfDureeIntervallePrincipal.getText()));
			this._app.setDureeIntervalleSecondaire(Integer.parseInt(this._tfDureeIntervalleSecondaire.getText()));	
		}
		catch(NumberFormatException nfe)
		{
			// Une durée vide ou trop longue n'est pas un nombre : rien n'est enregistré
			dureesValides = false;
		}
		
		// Sauvegarde de la configuration sur le disque
		if(!dureesValides || !this._app.sauvegardeConfiguration())
		{
			// On remet les valeurs originales
			this._app.setAffichageImage(this._affichageImage);
			this._app.setDiffusionSon(this._diffusionSon);
			this._app.setDemarrageLancement(this._demarrageLancement);
			this._app.setDureeIntervallePrincipal(this._dureeIntervallePrincipal);
			this._app.setDureeIntervalleSecondaire(this._dureeIntervalleSecondaire);
			// puis on affiche les valeurs dans les widgets
			this.actualise();
			// Et on renvoie un code d'erreur
			return false;
		}
		
		// On a terminé sans erreur
		return true;
	}

}
