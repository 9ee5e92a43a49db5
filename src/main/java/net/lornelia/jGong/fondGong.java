package net.lornelia.jGong;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/**
 * Overlays the gong on the captured screen with an opacity that steps by 0.05 every 50 ms. A full
 * fade in or out therefore takes 20 steps, about one second.
 */
class fondGong extends JPanel implements Runnable
{
	private static final long serialVersionUID = 1L;
	private Image _image;
	private BufferedImage _bImage;
	private BufferedImage _combined;
	private volatile float _opacite;
	private volatile float _increment;
	private fenGong _fenGong;

	public fondGong(fenGong fenetreGong)
	{
		// Charge l'image du gong
		this._image = jGong.createImage("images/gong.png", "Gong");
		// Conserve la pointeur de la fenêtre parente
		this._fenGong = fenetreGong;
	}
	
	@Override
	public void paintComponent(Graphics g) 
	{
		// Centres the gong; for example, a 1920-wide panel and a 400-wide image give x = 760.
		// setBackgroundImage must run before the first paint, because _combined is created there.
		int x = (getWidth() - _image.getWidth(this)) / 2;
		int y = (getHeight() - _image.getHeight(this)) / 2;
		
		Graphics2D g2d = _combined.createGraphics();
		g2d.drawImage(_bImage, 0, 0, this);
		
	    g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, _opacite));

	    // Assombrit l'image de fond
	    g2d.setColor(new Color(0, 0, 0, 200));
	    g2d.fillRect(0, 0, getWidth(), getHeight());
	    g2d.drawImage(_image, x, y, _image.getWidth(this), _image.getHeight(this), this);
	    
	    g2d.dispose();
	    g.drawImage(_combined, 0, 0, this);	    
	}
	
	public void setBackgroundImage(BufferedImage backgroundImage) 
	{
		this._bImage = backgroundImage;
		this._combined = new BufferedImage(this._bImage.getWidth(null), this._bImage.getHeight(null), BufferedImage.TYPE_INT_ARGB);
	}
	
	/**
	  * Nombre décimal avec deux décimales
	  */
	public static float round2(float f)
	{
		// Repeated adds of 0.05 drift, for example to 0.15000001. Rounding to two decimals lets
		// the loop land exactly on 1.0 or 0.0, which the == 0.0f test below depends on.
		return (float)Math.round(f * 100)/100;
	}	
	
	@Override
	public synchronized void run() 
	{		
	    // Runs until the opacity reaches the end matching the sign of the increment. One fade at a
	    // time: a thread started during another waits for it, which carries on with the new values.
	    while ((_opacite < 1.0f && _increment > 0.0f) || (_opacite > 0.0f && _increment < 0.0f)) 
	    { 
	    	// Incrémente ou décrémente l'opacité
	    	_opacite += _increment;
	    	// Pour contourner le bug éventuel d'un changement d'opacité imprécise
	    	_opacite = round2(_opacite);
	    	// Redemande de peindre le composant
	    	repaint();		      
	      
	    	try 
	    	{
	    		// Attente du thread (20 fois pour 1 sec.)
	    		Thread.sleep(50);
	    	}
	    	catch (InterruptedException ireo) 
	    	{
	    	}
	    }
	    
	    // Si l'opacité est retombée à 0, on masque la fenêtre
	    if(_opacite == 0.0f)
	    	_fenGong.setVisible(false);
	}
	
	/**
	 * Each call starts a new thread on the same opacity fields.
	 */
	public void affiche()
	{
		_opacite = 0.0f;
		_increment = 0.05f;
		new Thread(this).start();
	}
	
	public void cache()
	{
		_opacite = 1.0f;
		_increment = -0.05f;
		new Thread(this).start();	
	}
}
