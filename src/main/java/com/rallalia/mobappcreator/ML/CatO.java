package com.rallalia.mobappcreator.ML;

import java.io.Serializable;

/**
 * One shop category as the backend's getMLCats answer lists them (parsed with Gson by
 * CatsViewController, kept by ObjectCache): its MercadoLibre category id and name.
 */
public class CatO implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The field names are the JSON keys that Gson reads, so renaming a field stops it from being
	 * filled.
	 */
	private String MLID;
	private String name;

	public String getMLID() {
		return MLID;
	}

	public String getName() {
		return name;
	}
}
