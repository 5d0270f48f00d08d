-- Example users and third-party apps. Passwords and app secrets are stored as SHA-256 hex:
-- zhangsan / lisi: Passw0rd1, app demoapp: demoSecret123. lisi is disabled.
-- Runs on every connection through H2's INIT, so it uses MERGE with the listed columns only
-- (wrong-password counts and lock times are kept).
RUNSCRIPT FROM 'classpath:/login-schema.sql';
MERGE INTO t_sec_user (fid, fnumber, fusername, fphone, femail, ftruename, fopenid, fuid, forgid, fenable, fpassword)
	KEY (fid) VALUES
	(1001, 'zhangsan', 'zhangsan', '13800000001', 'zhangsan@example.com', '张三', 'openid-zhangsan', 90001, 100, '1',
		'963ef1140e817de9c8597680a08c4a70aea11b67cf74a4716a1b05ad9a00d11a'),
	(1002, 'lisi', 'lisi', '13800000002', 'lisi@example.com', '李四', 'openid-lisi', 90002, 100, '0',
		'963ef1140e817de9c8597680a08c4a70aea11b67cf74a4716a1b05ad9a00d11a');
MERGE INTO t_sec_thirdapp (fnumber, fsyspwd, fenable) KEY (fnumber) VALUES
	('demoapp', '98d927919ab321598f48ef66a4fa39471169d01fe45f5994ce657c456a9c47dd', '1');
