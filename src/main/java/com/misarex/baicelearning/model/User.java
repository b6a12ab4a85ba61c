/*
 * Holds the account credentials, auto-login flag and profile fields of a user. A lazily created
 * singleton is shared through getInstance. The public constructor also lets callers such as
 * Utils.getMyUser build separate instances, so a value set on one instance is not seen on another
 * unless it is copied across.
 */
package com.misarex.baicelearning.model;

/**
 * 当前用户：登录后填入单例，Utils.getMyUser从user表读出时另建实例
 */
public class User {

	/**
	 * Created on the first getInstance call; nothing in this class replaces or clears it
	 * afterwards.
	 */
	private static User instance;

	private String account;
	private String password;
	private int isAutoLogin;// 1为自动登录
	private String name;// 姓名
	private String majorDepartmentDisplay;// 部门
	private String organizationDisplay;
	private boolean dealer;
	private String personId;
	private String avatar;// 头像
	private String certificate;
	private String certificateUrl;

	/**
	 * synchronized so two threads calling at the same moment cannot each create their own
	 * instance.
	 */
	public static synchronized User getInstance() {
		if (instance == null) {
			instance = new User();
		}
		return instance;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	/**
	 * Returned exactly as stored, with no transformation in this class.
	 */
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getIsAutoLogin() {
		return isAutoLogin;
	}

	public void setIsAutoLogin(int isAutoLogin) {
		this.isAutoLogin = isAutoLogin;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setMajorDepartmentDisplay(String majorDepartmentDisplay) {
		this.majorDepartmentDisplay = majorDepartmentDisplay;
	}

	public void setOrganizationDisplay(String organizationDisplay) {
		this.organizationDisplay = organizationDisplay;
	}

	public void setDealer(boolean dealer) {
		this.dealer = dealer;
	}

	public String getPersonId() {
		return personId;
	}

	public void setPersonId(String personId) {
		this.personId = personId;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public void setCertificate(String certificate) {
		this.certificate = certificate;
	}

	public void setCertificateUrl(String certificateUrl) {
		this.certificateUrl = certificateUrl;
	}
}
