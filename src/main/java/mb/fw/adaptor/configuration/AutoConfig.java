/*
 * Binds the adaptor.* properties. Once the bean is ready, it copies the adaptor name from the
 * injected AdaptorConfigBean into the AdaptorConfig singleton, and when devToolRun is true it then
 * destroys that bean.
 */
package mb.fw.adaptor.configuration;

import com.mb.indigo2.springsupport.AdaptorConfig;
import com.mb.indigo2.springsupport.AdaptorConfigBean;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component(value = "autoConfig")
@ConfigurationProperties(prefix = "adaptor",ignoreUnknownFields=true)
public class AutoConfig {
	private static final Logger log = LoggerFactory.getLogger(AutoConfig.class);
	
	String haEnabled = "false";
	String remoteIp;
	/**
	 * Stays 0 when adaptor.remote-port is not set, and the scheduler connects on this port.
	 */
	int remotePort;
	boolean devToolRun = false;
	
	@Autowired
	AdaptorConfigBean bean;
	
	@PostConstruct
	public void adaptorConfigConfig() throws Exception {
		// Property binding happens before this callback, so devToolRun already holds its
		// configured value here.
		AdaptorConfig.getInstance().setAdaptorName(bean.getAdaptorName());
		
		if(devToolRun) {
			log.info("개발툴 실행 모드 AdaptorConfigBean 종료");
			// The name has already been copied into AdaptorConfig, so it is set before the bean is
			// destroyed.
			bean.destroy();
		}
	}

	public String getHaEnabled() {
		return haEnabled;
	}

	public void setHaEnabled(String haEnabled) {
		this.haEnabled = haEnabled;
	}

	public String getRemoteIp() {
		return remoteIp;
	}

	public void setRemoteIp(String remoteIp) {
		this.remoteIp = remoteIp;
	}

	public int getRemotePort() {
		return remotePort;
	}

	public void setRemotePort(int remotePort) {
		this.remotePort = remotePort;
	}

	public boolean isDevToolRun() {
		return devToolRun;
	}

	public void setDevToolRun(boolean devToolRun) {
		this.devToolRun = devToolRun;
	}
	
}
