/*
 * Waits for a layout pass after the view's command set has expressions, then detaches itself from
 * the view tree observer and clears the view's reference to it, so it acts once.
 */
package com.obrenix.adengine.lk_view;

import android.text.TextUtils;
import android.view.ViewTreeObserver;

import com.obrenix.adengine.lk_interfaces.FlingState;

import java.util.HashMap;
import java.util.Map;

public class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
{
	public final ImageElement view;

	public GlobalLayoutListener( ImageElement view ) { this.view = view; }

	@Override
	public void onGlobalLayout()
	{
		try
		{
			// Until a command set with expressions is present, the listener stays registered and
			// runs again on every layout pass.
			if( view.commandSet != null && view.commandSet.expressions != null )
			{
				Map<String, Object> args = new HashMap<>();
				if( !TextUtils.isEmpty( view.name ) ) args.put( "name", view.name );
				args.put( "type", "onGlobalLayout" );
				FlingState flingState = view.commandSet.expressions.flingState;
				// runs only once: detach after the first layout pass
				view.getViewTreeObserver().removeOnGlobalLayoutListener( view.layoutListener );
				view.layoutListener = null;
			}
		}
		catch( Exception e )
		{
			// If removal throws, the error is printed and the listener may stay attached.
			e.printStackTrace();
		}
	}
}
