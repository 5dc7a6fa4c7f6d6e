package fensatec.android.login;

import java.util.regex.Pattern;

/** The email rule of registration: name@domain.tld, without spaces. */
public class EmailValidator {
	private static final Pattern EMAIL = Pattern
			.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

	public boolean isEmailAddress(String email) {
		return email != null && EMAIL.matcher(email).matches();
	}
}
