package com.selnotia.sheet;

/** The options of reading a file that may be encrypted: its password. */
public class PasswordOptions extends ReadOptions {

	public PasswordOptions() {
	}

	public PasswordOptions(String password) {
		super(password);
	}
}
