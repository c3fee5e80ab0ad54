/*
 * Splits a service URL into a plain URL and an optional tcp= target. The constructor removes the
 * first tcp= parameter after the '?' and trims a trailing '&' or '?'. splitTcpUrl then parses the
 * removed part into host, port and service name and sets useTcp.
 */
package com.qq.tac2.asyncclient.thessian;

/**
 * 服务地址信息，解析地址中的 tcp= 参数
 */
public class ServiceInfo {
	String serviceUrl;
	String tcpServiceUrl;
	String tcpSerivceHost;
	int tcpServicePort;
	String tcpServiceName;
	boolean useTcp = false;
	
	public boolean isUseTcp() {
		return useTcp;
	}

	String tcpTag = "tcp=";

	public ServiceInfo(String serviceUrl) {
		String urlString = "";
		int point = serviceUrl.indexOf("?");
		// Example: a/b?tcp=svchost:9000/Svc&x=1 gives serviceUrl a/b?x=1 and tcpServiceUrl
		// tcp=svchost:9000/Svc.
		if (point > 0) {
			point = serviceUrl.indexOf(tcpTag, point);
			if (point > 0) {
				int point2 = serviceUrl.indexOf("&", point);
				if (point2 > 0) {
					urlString = serviceUrl.substring(0, point)
							+ serviceUrl.substring(point2 + 1);
					tcpServiceUrl = serviceUrl.substring(point, point2);
				} else {
					urlString = serviceUrl.substring(0, point);
					tcpServiceUrl = serviceUrl.substring(point);
				}
			} else {
				urlString = serviceUrl;
			}
		} else {
			urlString = serviceUrl;
		}
		if (urlString.endsWith("&")) {
			urlString = urlString.substring(0, urlString.length() - 1);
		}
		if (urlString.endsWith("?")) {
			urlString = urlString.substring(0, urlString.length() - 1);
		}
		this.serviceUrl = urlString;
		splitTcpUrl();
	}

	private void splitTcpUrl() {
		if (null != tcpServiceUrl) {
			int conon2Index = tcpServiceUrl.indexOf(":");
			String host = "";
			int port = 0;
			int portEnd = 0;
			// Without a colon, the host ends at the first '/' and the port is 80, as in
			// tcp=svchost/Svc.
			if (conon2Index < 0) {
				portEnd = tcpServiceUrl.indexOf("/");
				host = tcpServiceUrl.substring(tcpTag.length(), portEnd);
				port = 80;
			} else {
				host = tcpServiceUrl.substring(tcpTag.length(), conon2Index);
				portEnd = tcpServiceUrl.indexOf("/");
				if (conon2Index != -1)
					port = Integer.parseInt(tcpServiceUrl.substring(
							conon2Index + 1, portEnd));
			}
			// The service name is everything after the last '/', which is Svc in the example.
			portEnd = tcpServiceUrl.lastIndexOf("/");
			String _serviceName = tcpServiceUrl.substring(portEnd + 1);
			tcpSerivceHost = host;
			tcpServicePort = port;
			tcpServiceName = _serviceName;
			useTcp  = true;
		}
	}

	public String getTcpServiceUrl() {
		return tcpServiceUrl;
	}
}
