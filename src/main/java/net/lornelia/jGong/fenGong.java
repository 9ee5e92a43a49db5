/*
 * Displays a borderless, always-on-top, full-screen window that shows the gong over a dimmed
 * screenshot of the desktop. affiche captures the screen, passes the capture to the fondGong
 * panel, starts its fade-in and shows the window. It also schedules a fade-out after the given
 * delay. A mouse press on the panel triggers the same fade-out early. The panel hides this window
 * once its opacity falls back to zero.
 */
package net.lornelia.jGong;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JFrame;

class fenGong extends JFrame implements MouseListener
{
	private static final long serialVersionUID = 1L;
	private jGong _app;
	private fondGong _fond;
	
	public fenGong(jGong app)
	{
		super();
		
		this._app = app;
		this._fond = new fondGong(this);
		
		this.setBackground(new Color(0x00, 0x00, 0x00));	
        // The listener is on the panel, which fills the frame, so a press anywhere on screen
        // reaches mousePressed.
        _fond.addMouseListener(this);
		this.setUndecorated(true);
		this.setAlwaysOnTop(true);
		
		// Ajoute le fond à la fenêtre
        this.add(_fond);		
		
        // Prend les dimensions de l'écran
        Dimension dimensions = Toolkit.getDefaultToolkit().getScreenSize();
        // The factor 1.0 keeps the full screen height and width.
        int hauteur = (int)(dimensions.getHeight() * 1.0);
        int largeur = (int)(dimensions.getWidth() * 1.0);		
		this.setSize(new Dimension(largeur, hauteur));	
		
		// Centrage automatique de la fenêtre
		this.setLocationRelativeTo(null);
	}

	public void affiche(int delai)
	{
		final Timer timer = new Timer();
		final fenGong fenetre = this;
		
		// Taille de l'écran à capturer
		Dimension dimensions = Toolkit.getDefaultToolkit().getScreenSize();
		try 
		{
			// The capture is taken before this frame is made visible at the end of affiche, so the
			// panel paints what lay beneath it.
			Robot robot = new Robot();
			// On attend que la fenetre soit correctement initialisée avant de faire l'opération
			Thread.sleep(100);
			this._fond.setBackgroundImage(robot.createScreenCapture(new Rectangle(dimensions)));
		} 
		catch (AWTException e) 
		{
			e.printStackTrace();
		}
		catch (InterruptedException e) 
		{
			e.printStackTrace();
		}
		
	    // Temporisateur appelant cache une fois (délai en millisecondes)
	    timer.scheduleAtFixedRate(new TimerTask() 
	    {
	    	@Override
	    	public void run() 
	    	{
	    		fenetre.cache();
	    		// Cancelling inside the first run makes the fixed-rate schedule fire once, delai
	    		// ms after the call (5000 gives 5 s), and ends the timer thread; delai must be
	    		// positive or scheduleAtFixedRate throws.
	    		timer.cancel();
	    	}
	    }, delai, delai);

		// The fade-in starts at opacity 0, so making the frame visible right after shows no flash
		// of the full gong.
		this._fond.affiche();
		this.setVisible(true);
	}
	
	public void cache()
	{
		this._fond.cache();
	}
	
	@Override
	public void mouseClicked(MouseEvent e) 
	{		
	}

	@Override
	public void mouseEntered(MouseEvent e) 
	{
	}

	@Override
	public void mouseExited(MouseEvent e) 
	{	
	}

	@Override
	public void mousePressed(MouseEvent e) 
	{		
        // The timer still fires later and calls cache again.
        this.cache();
	}

	@Override
	public void mouseReleased(MouseEvent e) 
	{
	}	
}
