package net.lornelia.jGong;

import java.util.TimerTask;

/**
 * Classe qui réalise la tâche secondaire du timer
 *
 */
class timerTaskSecondaire extends TimerTask
{
	private jGong _app;
	
	public timerTaskSecondaire (jGong app)
	{
		_app = app;
	}
	
	@Override
	public void run ()
	{
		// Runs on the Timer thread, offset by the secondary interval.
		_app.actionSecondaire ();
	}
}
