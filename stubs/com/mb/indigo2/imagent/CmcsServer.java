// Indigo2 프레임워크(제조사 라이브러리) CmcsServer 의 대체 구현(stand-in): IM 서버의 heartbeat 조회에 응답한다.
package com.mb.indigo2.imagent;

import com.mb.indigo2.springsupport.AdaptorConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CmcsServer {
	private static final Logger log = LoggerFactory.getLogger(CmcsServer.class);

	private int port;
	private int timeOut;
	private boolean reuseAddress;
	private String heartbeatMsgType;

	private ServerSocket server;
	private final List<Socket> clients = new CopyOnWriteArrayList<>();

	public void setPort(int port) {
		this.port = port;
	}

	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}

	public void setReuseAddress(boolean reuseAddress) {
		this.reuseAddress = reuseAddress;
	}

	public void setHeartbeatMsgType(String heartbeatMsgType) {
		this.heartbeatMsgType = heartbeatMsgType;
	}

	// 포트를 바로 bind 하고 (실패 시 예외), 접속은 별도 스레드에서 받는다
	public void start() throws IOException {
		server = new ServerSocket();
		server.setReuseAddress(reuseAddress);
		server.bind(new InetSocketAddress(port));
		log.info("CmcsServer started on port {}", port);
		new Thread(this::accept, "CmcsServer-" + port).start();
	}

	private void accept() {
		try {
			while (true) {
				Socket client = server.accept();
				clients.add(client);
				new Thread(() -> serve(client), "CmcsClient-" + port).start();
			}
		} catch (IOException e) {
			log.info("CmcsServer stopped on port {}", port);
		}
	}

	// 한 줄을 받을 때마다 메시지 타입, 어댑터명, 마지막 heartbeat 시각을 한 줄로 응답
	private void serve(Socket client) {
		try (client; BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
				PrintWriter out = new PrintWriter(client.getOutputStream(), true)) {
			client.setSoTimeout(timeOut);
			while (in.readLine() != null) {
				AdaptorConfig config = AdaptorConfig.getInstance();
				out.println(heartbeatMsgType + " " + config.getAdaptorName() + " " + config.getLastHeartbeat());
			}
		} catch (IOException e) {
			log.info("IM client closed : {}", e.getMessage());
		} finally {
			clients.remove(client);
		}
	}

	public void stopServer() {
		try {
			if (server != null) server.close();
			for (Socket client : clients) client.close();
		} catch (IOException e) {
			log.warn("CmcsServer stop : {}", e.getMessage());
		}
	}
}
