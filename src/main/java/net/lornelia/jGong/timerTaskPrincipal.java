package net.lornelia.jGong;

import java.util.TimerTask;

/**
 * Classe qui réalise la tâche principale du timer
 *
 */
class timerTaskPrincipal extends TimerTask
{
	private jGong _app;
	
	public timerTaskPrincipal (jGong app)
	{
		_app = app;
	}
	
	@Override
	public void run ()
	{
		// Runs on the Timer thread once per principal period.
		_app.actionPrincipale ();
	}
}
