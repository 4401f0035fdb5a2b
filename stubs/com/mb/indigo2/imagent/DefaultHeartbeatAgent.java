// Indigo2 프레임워크(제조사 라이브러리) DefaultHeartbeatAgent 의 대체 구현(stand-in).
package com.mb.indigo2.imagent;

import com.mb.indigo2.springsupport.AdaptorConfig;

import java.time.LocalDateTime;

public class DefaultHeartbeatAgent implements Runnable {

	// 실행될 때마다 마지막 heartbeat 시각을 기록
	@Override
	public void run() {
		AdaptorConfig.getInstance().setLastHeartbeat(LocalDateTime.now());
	}
}
