package com.d.a.font;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.HashMap;

public class FontFactory {

	private static FontFactory instance;
	private Context context;
	private HashMap<String, Typeface> typefaceCache = new HashMap<>();
	
	
	private FontFactory(Context context){
		this.context = context;
	}
	/**
	 * Returns the current active instance of this class
	 * @param context the instance of an {@link Context}
	 * @return an instance of {@link FontFactory}
	 */
	public static FontFactory getInstance(Context context){
		// Only the first caller's Context is kept; later calls return the existing instance and
		// ignore their argument.
		if(instance == null){
			instance = new FontFactory(context);
			return instance;
		}
		return instance;
	}
	
	/**
	 * Builds a {@link Typeface} object from the assets and caches it
	 * @param fontName the file name of the font inside the "fonts" assets folder
	 * @return the typeface, or null if it could not be loaded
	 */
	public Typeface getTypeface(String fontName){
		// Keyed by the bare font name. A failed load is not cached, so each later call retries the
		// asset lookup.
		Typeface t = typefaceCache.get(fontName);
		if(t == null){
			try{
				// The name is resolved under the assets "fonts" folder, e.g. "a.ttf" becomes
				// "fonts/a.ttf".
				t = Typeface.createFromAsset(context.getResources().getAssets(), "fonts/"+fontName);
				typefaceCache.put(fontName, t);
				return t;
			}catch(Exception e){
				Log.e("FontFactory", "Could not get typeface: "+e.getMessage()+" with name: "+fontName);
				return null;
			}
		}
		
		return t;
		
	}
}
