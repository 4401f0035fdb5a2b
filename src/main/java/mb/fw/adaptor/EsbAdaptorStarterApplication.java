/*
 * Runs the static adaptor setup first, and only then starts Spring Boot with bean.xml imported and
 * scheduling enabled.
 */
package mb.fw.adaptor;

import mb.fw.adaptor.util.AdaptorStarter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.ImportResource;
import org.springframework.scheduling.annotation.EnableScheduling;

@ImportResource({"classpath:bean.xml"})
@SpringBootApplication
@EnableScheduling
public class EsbAdaptorStarterApplication {
	private static final Logger log = LoggerFactory.getLogger(EsbAdaptorStarterApplication.class);

	public static void main(String[] args) throws Exception{
		// IM Agent 생성
		AdaptorStarter.init();

		// Spring Boot
		SpringApplication.run(EsbAdaptorStarterApplication.class, args);
	}



}
