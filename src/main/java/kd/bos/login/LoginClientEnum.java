/*
 * Kinds of login client; the session factory accepts one but returns the same service for either.
 */
package kd.bos.login;

/**
 * 登录客户端类型
 */
public enum LoginClientEnum {
	API, WEB
}
