/*
 * Runs only when adaptor.ha-enabled is set to a value other than false. Every five seconds it
 * opens a TCP connection to the configured remote address, and when the connection succeeds it
 * restarts the application through the devtools Restarter.
 */
package mb.fw.adaptor.configuration;

import java.net.ConnectException;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.devtools.restart.Restarter;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(name="adaptor.ha-enabled",matchIfMissing = false)
public class AdaptorHAScheduler {
	
	private static final Logger log = LoggerFactory.getLogger(AdaptorHAScheduler.class);
	
	@Autowired
	AutoConfig config;
	
	/**
	 * Byte tick counter: refused connections are logged only when it is a multiple of ten, and
	 * once it wraps past 127 the logged ticks are no longer exactly ten apart.
	 */
	byte count = 0;
	
	@Scheduled(fixedRate = 5000)
	public void cronJobSch() {
		String targetIp = config.getRemoteIp();
		int port = config.getRemotePort();
		
		count++;
		
		log.debug("[MASTER_CHECK] Target ==> " + targetIp + ":" + port );
		
        // A completed connect means the remote side is up, and try-with-resources closes the probe
        // socket at once.
        try (Socket socket = new Socket(targetIp, port)) {
        	log.info("[MASTER_CHECK] TARGET IS RUNNING...");
        	log.info("[MASTER_CHECK] STOP THIS ADAPTER...");
        	
        	Restarter.getInstance().restart();
        } catch (ConnectException e) {
        	if(count % 10 == 0) {
        		log.info("[MASTER_CHECK] TARGET IS SHUTDOWN DETECTED : " + e.getMessage());
        	}
        } catch (Exception e) {
        	log.info("[MASTER_CHECK] TARGET IS SHUTDOWN DETECTED : " + e.getMessage());
        }
		
	}
	
}
