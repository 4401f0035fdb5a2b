// Indigo2 프레임워크(제조사 라이브러리) AdaptorConfigBean 의 대체 구현(stand-in): bean.xml 의 설정으로 IM Agent 를 기동한다.
package com.mb.indigo2.springsupport;

import com.mb.indigo2.imagent.CmcsServer;
import com.mb.indigo2.imagent.DefaultHeartbeatAgent;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class AdaptorConfigBean implements InitializingBean, DisposableBean {
	private String adaptorName;
	private int port;
	private int heartBeatInterval;
	private String heartbeatMsgType;

	private final CmcsServer cmcs = new CmcsServer();
	private final ScheduledThreadPoolExecutor pool = new ScheduledThreadPoolExecutor(1);

	// IM Agent 기동: CmcsServer 를 먼저 bind 하고 (실패 시 heartbeat 스레드를 남기지 않도록) heartbeat 스케줄
	@Override
	public void afterPropertiesSet() throws Exception {
		cmcs.setPort(port);
		cmcs.setTimeOut(heartBeatInterval * 1000);
		cmcs.setReuseAddress(false);
		cmcs.setHeartbeatMsgType(heartbeatMsgType);
		cmcs.start();
		pool.scheduleAtFixedRate(new DefaultHeartbeatAgent(), heartBeatInterval, heartBeatInterval, TimeUnit.SECONDS);
	}

	// IM Agent 종료 (컨텍스트 종료 시에도 호출)
	@Override
	public void destroy() {
		cmcs.stopServer();
		pool.shutdownNow();
	}

	public String getAdaptorName() {
		return adaptorName;
	}

	public void setAdaptorName(String adaptorName) {
		this.adaptorName = adaptorName;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setHeartBeatInterval(int heartBeatInterval) {
		this.heartBeatInterval = heartBeatInterval;
	}

	public void setHeartbeatMsgType(String heartbeatMsgType) {
		this.heartbeatMsgType = heartbeatMsgType;
	}
}
