/*
 * Shows at most one modal dialog at a time for a screen: a spinner or horizontal progress dialog,
 * a one-button alert, or a two-button confirm. Every public method posts its work to the Handler
 * given in the constructor, so calls made from any thread run in order on that handler's thread.
 * Every method does nothing when the handler is null. Each show method first calls dismiss_now,
 * which closes and forgets whatever dialogs the three fields hold. Button choices come back as
 * empty messages with caller-chosen what codes sent to the same handler, as a posted Runnable, or
 * by finishing the Activity.
 */
package com.quatevan.invisiblesocial;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

public class IVTDialog 
{
	private IVTAPP m_app = null;
	private Context m_context = null;

	/**
	 * Dialogs are built and shown inside runnables posted here, so this handler must run on a
	 * thread that Android allows to show them.
	 */
	private Handler m_handler = null;

	/**
	 * Non-null only while a progress dialog made here is showing; dismiss_now and
	 * dismiss_loading_dialog reset it to null.
	 */
	private ProgressDialog m_progress_dialog = null;
	private AlertDialog m_alert_dialog = null;
	private AlertDialog m_confirm_dialog = null;

	public IVTDialog(Context context, Handler handler)
	{
		m_app = (IVTAPP) context.getApplicationContext();
		m_context = context;
		m_handler = handler;
	}
	  
	public void show_spin_dialog(final String _msg)
	{
		if(m_handler != null)
		{
			m_handler.post(new Runnable(){ public void run() {

				dismiss_now();

				// Always true right after dismiss_now; the check keeps a single progress dialog
				// per instance.
				if(m_progress_dialog == null)
				{		  			
					m_progress_dialog = new ProgressDialog(m_context);
					m_progress_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					m_progress_dialog.setMessage(_msg);
					m_progress_dialog.setCancelable(false);
					m_progress_dialog.show();
				}
					
	        }});
		}
	}
	
	public void show_progress_dialog(final String _msg)
	{
		if(m_handler != null)
		{
			m_handler.post(new Runnable(){ public void run() {

				dismiss_now();

				if(m_progress_dialog == null)
				{		  			
					m_progress_dialog = new ProgressDialog(m_context);
					// The horizontal style draws a bar that set_max_progress and set_now_progress
					// drive.
					m_progress_dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					m_progress_dialog.setMessage(_msg);
					m_progress_dialog.setCancelable(false);
					m_progress_dialog.show();
				}
					
	        }});
		}
	}
	
	/**
	 * Updates the bar only if a progress dialog exists when the posted runnable runs. Because the
	 * handler queue is ordered, a call made right after show_progress_dialog still finds the new
	 * dialog. For example, set_max_progress(200) followed by set_now_progress(50) shows a
	 * quarter-filled bar.
	 */
	public void set_now_progress(final int _now)
	{
		if(m_handler != null)
		{
			m_handler.post(new Runnable(){ public void run() {

				if(m_progress_dialog != null)
				{		  			
					m_progress_dialog.setProgress(_now);
				}
					
	        }});
		}
	}   
	
	public void set_max_progress(final int _max)
	{
		if(m_handler != null)
		{
			m_handler.post(new Runnable(){ public void run() {

				if(m_progress_dialog != null)
				{		  			
					m_progress_dialog.setMax(_max);
				}
					
	        }});
		}
	} 
	  
	public void dismiss()
	{
		if(m_handler != null)
		{
			m_handler.post(new Runnable(){ public void run()
			{
				dismiss_now();
	        	
	        }});
		}
	}
	
	/**
	 * Closes only a progress dialog and leaves any alert or confirm open, unlike dismiss, which
	 * closes all three.
	 */
	public void dismiss_loading_dialog()
	{
		if(m_handler != null)
		{
			m_handler.post(new Runnable(){ public void run() {

				if(m_progress_dialog != null)
				{
					m_progress_dialog.dismiss();
					m_progress_dialog = null;
				}
	        	
	        }});
		}
	}
	
	/**
	 * Called only from posted runnables, so it runs on the handler's thread. Clearing all three
	 * fields makes the next show method create a fresh dialog.
	 */
	private void dismiss_now()
	{
		if(m_progress_dialog != null)
		{
			m_progress_dialog.dismiss();
			m_progress_dialog = null;
		}
		
		if(m_alert_dialog != null)
		{
			m_alert_dialog.dismiss();
			m_alert_dialog = null;
		}
		
		if(m_confirm_dialog != null)
		{
			m_confirm_dialog.dismiss();
			m_confirm_dialog = null;
		}
	}
	
	public void alert(final String _msg)
	{
		if(m_handler != null)
		{
			m_handler.post(new Runnable(){ public void run() {

				dismiss_now();
				
				if(m_alert_dialog == null)
				{		  			
					// The OK listener is empty; the dialog button closes the dialog by itself.
					m_alert_dialog = new AlertDialog.Builder(m_context)
					.setTitle(m_context.getResources().getString(R.string.dialog_alarm))
					.setMessage(_msg)
					.setPositiveButton(m_context.getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() { public void onClick(DialogInterface _dialog, int _which) { }})
					.create();
	        	
					m_alert_dialog.show();
				}
	        
	        }});
			
		}
	}
	
	/**
	 * The OK button calls finish on m_context, so the context passed to the constructor must be an
	 * Activity; any other context throws ClassCastException on click.
	 */
	public void alert_with_finish(final String _msg)
	{
		if(m_handler != null)
		{
			m_handler.post(new Runnable(){ public void run() {

				dismiss_now();
				
				if(m_alert_dialog == null)
				{		  			
					m_alert_dialog = new AlertDialog.Builder(m_context)
					.setTitle(m_context.getResources().getString(R.string.dialog_alarm))
					.setMessage(_msg)
					.setPositiveButton(m_context.getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() { public void onClick(DialogInterface _dialog, int _which) { ((Activity) m_context).finish(); }})
					.create();
	        	
					m_alert_dialog.show();
				}
	        
	        }});
			
		}
	}
	
	/**
	 * OK sends an empty message whose what is _result to m_handler, and that handler's message
	 * code picks the next step; for example, alert_with_result(msg, 3) delivers what == 3.
	 */
	public void alert_with_result(final String _msg, final int _result)
	{
		if(m_handler != null)
		{
			m_handler.post(new Runnable(){ public void run() {

				dismiss_now();
				
				if(m_alert_dialog == null)
				{		  			
					m_alert_dialog = new AlertDialog.Builder(m_context)
					.setTitle(m_context.getResources().getString(R.string.dialog_alarm))
					.setMessage(_msg)
					.setPositiveButton(m_context.getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() { public void onClick(DialogInterface _dialog, int _which) { m_handler.sendEmptyMessage(_result); }})
					.create();
	        	
					m_alert_dialog.show();
				}
	        
	        }});
			
		}
	}
	
	/**
	 * setCancelable(false) blocks dismissal by the back key. Both the OK button and the cancel
	 * listener post _runnable to the handler instead of running it inside the click callback.
	 */
	public void alert_with_runnable(final String _msg, final Runnable _runnable)
	{
		if(m_handler != null)
		{
			m_handler.post(new Runnable(){ public void run() {

				dismiss_now();
				
				if(m_alert_dialog == null)
				{		  			
					m_alert_dialog = new AlertDialog.Builder(m_context)
					.setTitle(m_context.getResources().getString(R.string.dialog_alarm))
					.setMessage(_msg)
					.setCancelable(false)
					.setPositiveButton(m_context.getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() { public void onClick(DialogInterface _dialog, int _which) { m_handler.post(_runnable); }})
					.setOnCancelListener(new DialogInterface.OnCancelListener(){ @Override public void onCancel(DialogInterface _dialog) { m_handler.post(_runnable); }})
					.create();
	        	
					m_alert_dialog.show();
				}
	        
	        }});
			
		}
	}
	
	public void confirm(final String _msg)
	{
		if(m_handler != null)
		{
			m_handler.post(new Runnable(){ public void run() {

				dismiss_now();
				
				// Uses its own field, separate from m_alert_dialog; dismiss_now still closes both
				// before any new dialog appears.
				if(m_confirm_dialog == null)
				{		  			
					m_confirm_dialog = new AlertDialog.Builder(m_context)
					.setTitle(m_context.getResources().getString(R.string.dialog_alarm))
					.setMessage(_msg)
					.setPositiveButton(m_context.getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() { public void onClick(DialogInterface _dialog, int _which) { }})
					.setNegativeButton(m_context.getResources().getString(R.string.txt_cancel), new DialogInterface.OnClickListener() { public void onClick(DialogInterface _dialog, int _which) { }})
					.create();
	        	
					m_confirm_dialog.show();
				}
	        
	        }});
			
		}
	}
	
	/**
	 * OK sends _result_when_ok and Cancel sends _result_when_cancel as empty messages to
	 * m_handler. Closing the dialog with the back key sends neither, because no cancel listener is
	 * set.
	 */
	public void confirm_with_result(final String _msg, final int _result_when_ok, final int _result_when_cancel)
	{
		if(m_handler != null)
		{
			m_handler.post(new Runnable(){ public void run() {

				dismiss_now();
				
				if(m_confirm_dialog == null)
				{		  			
					m_confirm_dialog = new AlertDialog.Builder(m_context)
					.setTitle(m_context.getResources().getString(R.string.dialog_alarm))
					.setMessage(_msg)
					.setPositiveButton(m_context.getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() { public void onClick(DialogInterface _dialog, int _which) { m_handler.sendEmptyMessage(_result_when_ok); }})
					.setNegativeButton(m_context.getResources().getString(R.string.txt_cancel), new DialogInterface.OnClickListener() { public void onClick(DialogInterface _dialog, int _which) { m_handler.sendEmptyMessage(_result_when_cancel); }})
					.create();
	        	
					m_confirm_dialog.show();
				}
	        
	        }});
			
		}
	}
}
