package kd.bos.login.utils;

/**
 * 登录常量
 */
public class Constants {

	/** 请求中 RSA 密钥对的访问键，也是缓存密钥对的命名空间 */
	public static final String LOGIN_ACCESS_KEY = "accessKey";

	/** 否（禁用） */
	public static final String NO = "0";
}
