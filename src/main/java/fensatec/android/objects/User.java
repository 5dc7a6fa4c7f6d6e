/*
 * Plain holder of one kept user: id, email, password and two login flags, each with a get/set pair
 * and no checks.
 */
package fensatec.android.objects;

/**
 * A user kept on the device, with the login flags.
 */
public class User {
	private int UserID;
	private String Email;
	private String Password;
	/**
	 * Both flags are ints, stored and returned unchanged.
	 */
	private int IsLogin;
	private int IsEndLogin;

	public int getUserID() {
		return UserID;
	}

	public void setUserID(int userID) {
		this.UserID = userID;
	}

	public String getEmail() {
		return Email;
	}

	public void setEmail(String email) {
		this.Email = email;
	}

	public String getPassword() {
		return Password;
	}

	public void setPassword(String password) {
		this.Password = password;
	}

	public int getIsLogin() {
		return IsLogin;
	}

	public void setIsLogin(int isLogin) {
		this.IsLogin = isLogin;
	}

	public int getIsEndLogin() {
		return IsEndLogin;
	}

	public void setIsEndLogin(int isEndLogin) {
		this.IsEndLogin = isEndLogin;
	}
}
