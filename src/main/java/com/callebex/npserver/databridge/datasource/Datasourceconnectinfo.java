/*
 * Holds package-private session fields with no behaviour; timeoutsecond defaults to 60.
 */
package com.callebex.npserver.databridge.datasource;

import java.sql.Connection;

/**
 * 远程数据源的一个连接会话，connectauthstring为凭证，超过timeoutsecond未访问则回滚并关闭
 */
public class Datasourceconnectinfo {
	String connectauthstring;
	String fromip;
	String employeeid;
	long accesstime;
	int timeoutsecond = 60;
	Connection con;
}
