package com.watchdata.java.swing.i18n.tool;

import java.util.ResourceBundle;

/**
 * The program's texts, read from the messages resource bundle.
 */
public class ResourceManager {

	private static final ResourceManager instance = new ResourceManager();

	/**
	 * The bundle is loaded once, for the default locale; getString throws MissingResourceException
	 * for an unknown key.
	 */
	private ResourceBundle bundle = ResourceBundle.getBundle("messages");

	public static ResourceManager getInstance() {
		return instance;
	}

	public String getString(String key) {
		return bundle.getString(key);
	}

}
