CREATE TABLE IF NOT EXISTS t_sec_user (
	fid BIGINT PRIMARY KEY,
	fnumber VARCHAR(50),
	fusername VARCHAR(100),
	fphone VARCHAR(50),
	femail VARCHAR(100),
	ftruename VARCHAR(100),
	fopenid VARCHAR(100),
	fuid BIGINT,
	forgid BIGINT DEFAULT 0,
	fusertype VARCHAR(10) DEFAULT '1',
	fenable CHAR(1) DEFAULT '1',
	fpassword VARCHAR(64),
	fwrongtimes INT DEFAULT 0,
	flocktime TIMESTAMP
);
CREATE TABLE IF NOT EXISTS t_sec_pswstrategy (
	fid INT PRIMARY KEY,
	fmaxwrongtimes INT,
	flockminutes INT,
	fminlength INT
);
CREATE TABLE IF NOT EXISTS t_sec_thirdapp (
	fnumber VARCHAR(100) PRIMARY KEY,
	fsyspwd VARCHAR(64),
	fenable CHAR(1) DEFAULT '1'
);
CREATE TABLE IF NOT EXISTS t_sec_loginlog (
	fid BIGINT AUTO_INCREMENT PRIMARY KEY,
	fuserid VARCHAR(50),
	faccountid VARCHAR(50),
	fop VARCHAR(20),
	fclient VARCHAR(20),
	fip VARCHAR(50),
	ftime TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
