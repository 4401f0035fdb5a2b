// Indigo2 프레임워크(제조사 라이브러리) AdaptorConfig 의 대체 구현(stand-in): 이 프로젝트가 호출하는 멤버만 둔다.
package com.mb.indigo2.springsupport;

import java.time.LocalDateTime;

public class AdaptorConfig {
	private static final AdaptorConfig instance = new AdaptorConfig();

	private volatile String adaptorName;
	private volatile LocalDateTime lastHeartbeat;

	public static AdaptorConfig getInstance() {
		return instance;
	}

	public String getAdaptorName() {
		return adaptorName;
	}

	public void setAdaptorName(String adaptorName) {
		this.adaptorName = adaptorName;
	}

	public LocalDateTime getLastHeartbeat() {
		return lastHeartbeat;
	}

	public void setLastHeartbeat(LocalDateTime lastHeartbeat) {
		this.lastHeartbeat = lastHeartbeat;
	}
}
