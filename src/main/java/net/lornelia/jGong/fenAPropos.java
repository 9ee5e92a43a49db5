package net.lornelia.jGong;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.URI;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

class fenAPropos extends JDialog implements ActionListener, MouseListener
{
	private static final long serialVersionUID = 1L;
	private JButton _bOk = null;
	private Cursor _oldCurseur;
	
	/**
	 * The null owner is cast to JFrame so the call resolves to JDialog(Frame, boolean); an uncast
	 * null would be ambiguous with JDialog(Dialog, boolean).
	 */
	public fenAPropos(boolean modal)
	{
		// Appel du constructeur parent
		super((JFrame)null, modal);
		
		// Titre
		setTitle("A propos de...");
		
		// Création du panel de saisie
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setBorder(BorderFactory.createEmptyBorder(30, 30, 30, 30));
		getContentPane().add(panel);

		// Nom de l'application et version
		JLabel laNom = new JLabel(jGong.nomApp + " " + jGong.versionApp, SwingConstants.CENTER);
		laNom.setFont(laNom.getFont().deriveFont(25.0f));
		// The path is resolved relative to the jGong class's package; when the resource is absent,
		// the label shows text only.
		URL url = jGong.class.getResource("images/icon_m.png");
		if(url != null)
		laNom.setIcon(new ImageIcon(url, jGong.nomApp));
		// BoxLayout on the Y axis centres a child only when its X alignment is CENTER_ALIGNMENT,
		// so every row sets it.
		laNom.setAlignmentX(Component.CENTER_ALIGNMENT);
		panel.add(laNom);
		panel.add(Box.createRigidArea(new Dimension(0, 5)));

		// Lien vers le site
		JLabel laSite = new JLabel("Site : " + "http://gong-minuteur.example", SwingConstants.CENTER);
		laSite.setFont(laSite.getFont().deriveFont(13.0f));
		laSite.setAlignmentX(Component.CENTER_ALIGNMENT);
		// Only this label gets the mouse listener, so clicks and cursor changes happen over the
		// site text alone.
		laSite.addMouseListener(this);
		panel.add(laSite);
		panel.add(Box.createRigidArea(new Dimension(0, 5)));
		// The cursor is saved before any hover can change it, so mouseExited can restore it.
		_oldCurseur = laSite.getCursor();
		
		// Auteur de l'application
		JLabel laAuteur = new JLabel("Auteur : " + jGong.auteurApp, SwingConstants.CENTER);
		laAuteur.setFont(laAuteur.getFont().deriveFont(16.0f));
		laAuteur.setAlignmentX(Component.CENTER_ALIGNMENT);
		panel.add(laAuteur);
		panel.add(Box.createRigidArea(new Dimension(0, 5)));

		// Année de copyright
		JLabel laCopyright = new JLabel(jGong.anneeApp, SwingConstants.CENTER);
		laCopyright.setFont(laCopyright.getFont().deriveFont(12.0f));
		// Font.ITALIC is an int, so this overload changes only the style and keeps the 12-point
		// size set just above.
		laCopyright.setFont(laCopyright.getFont().deriveFont(Font.ITALIC));
		laCopyright.setAlignmentX(Component.CENTER_ALIGNMENT);
		panel.add(laCopyright);
		panel.add(Box.createRigidArea(new Dimension(0, 30)));		
		
		// Boutons
		_bOk = new JButton("OK");
		_bOk.addActionListener(this);
		_bOk.setAlignmentX(Component.CENTER_ALIGNMENT);
		panel.add(_bOk);

		// Dimensionnement de la fenêtre
		this.pack();
		
		// Centrage automatique de la fenêtre
		this.setLocationRelativeTo(null);		
	}
	
	@Override
	public void actionPerformed(ActionEvent evt)
	{
		// Bouton OK
		if (evt.getSource() == _bOk)
		{
			  // Hiding rather than disposing keeps the instance reusable for a later
			  // setVisible(true).
			  this.setVisible(false);
		}
	}

	@Override
	public void mouseClicked(MouseEvent e) 
	{
		URI uri = null;
		
		try 
		{
			uri = new URI("http://gong-minuteur.example/");
			// When Desktop is unsupported, the click does nothing and shows no message; failures
			// from browse fall to the catch and show an error dialog.
			if (Desktop.isDesktopSupported())
				Desktop.getDesktop().browse(uri);			
		}
		catch (Exception ex) 
		{
			JOptionPane.showMessageDialog(null, "Impossible de lancer un navigateur vers le site...", jGong.nomApp + " " + jGong.versionApp, JOptionPane.ERROR_MESSAGE);
		}		
	}
	
	@Override
	public void mouseEntered(MouseEvent e) 
	{
		// The hand cursor is set on the whole dialog, but only while the pointer is over the site
		// label.
		this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));		
	}

	@Override
	public void mouseExited(MouseEvent e) 
	{
		this.setCursor(_oldCurseur);		
	}

	@Override
	public void mousePressed(MouseEvent e){}

	@Override
	public void mouseReleased(MouseEvent e){}	
}
