/*
 * Lazily created singleton that caches one Preference per name, built with the application
 * context, so every request for the same name shares one object; neither the singleton nor the
 * cache is synchronized.
 */
package co.jalvarex.vehiculo.preferences;

import co.jalvarex.vehiculo.base.App;

import java.util.HashMap;
import java.util.Map;

public class PreferenceFactory {
	
	private static PreferenceFactory instance;
	
	private Map<String,Preference> preferenceMap = new HashMap<String,Preference>();
	
	public static PreferenceFactory getInstance(){
		if(instance==null){
			instance = new PreferenceFactory();
		}
		return instance; 
	}
	
	private PreferenceFactory(){
		
	}
	
	public Preference getPreference(String name){
		Preference pref; 
		if(preferenceMap.containsKey(name)){
			pref = preferenceMap.get(name);
		}else{
			pref = new Preference(name, App.getContext());
			preferenceMap.put(name, pref);
		}
		return pref;
	}
}
