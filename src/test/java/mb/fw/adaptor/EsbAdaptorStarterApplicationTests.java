/*
 * Tests the adaptor starter from outside, through its IM heartbeat port and its log output.
 * start() boots the Spring application with command-line properties, and ask() asks the IM port
 * for one reply line. The tests check: the reply names SAMPLE_ADAPTOR; AdaptorStarter.init()
 * writes this process's pid into the tmp pid file; idle clients are dropped; a standby adaptor
 * waits while a master is reachable; an active one stops when a master answers; dev-tool-run mode
 * never opens the port. Every test shares the fixed IM_PORT, so each must close its context or
 * socket to free the port for the next.
 */
package mb.fw.adaptor;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import mb.fw.adaptor.util.AdaptorStarter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * OutputCaptureExtension fills each CapturedOutput parameter with the console output written
 * during that test, which the log-message assertions read.
 */
@ExtendWith(OutputCaptureExtension.class)
class EsbAdaptorStarterApplicationTests {
	// bean.xml 의 port
	static final int IM_PORT = 19090;

	/**
	 * Sends one "hb" line and returns the first reply line, or null if the server closes without
	 * replying. It throws ConnectException when nothing listens on IM_PORT, and two tests rely on
	 * that to prove the port is closed. A reply slower than 5 s raises SocketTimeoutException.
	 */
	static String ask() throws Exception {
		try (Socket socket = new Socket("localhost", IM_PORT)) {
			socket.setSoTimeout(5000);
			new PrintWriter(socket.getOutputStream(), true).println("hb");
			return new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
		}
	}

	/**
	 * Each argument becomes a property, e.g. "--adaptor.remote-port=5000" sets adaptor.remote-port
	 * to 5000; the caller must close the returned context.
	 */
	static ConfigurableApplicationContext start(String... args) {
		return SpringApplication.run(EsbAdaptorStarterApplication.class, args);
	}

	@Test
	void activeAdaptorAnswersOnImPort() throws Exception {
		try (ConfigurableApplicationContext context = start()) {
			assertThat(ask()).contains("SAMPLE_ADAPTOR");
		}
	}

	@Test
	void pidTmpFileHoldsThisPid() throws Exception {
		String pid = String.valueOf(ProcessHandle.current().pid());
		// The path is relative to the working directory, so the pid files land two levels above
		// where the tests run.
		Path dir = Paths.get("../../im/pid"), pidFile = dir.resolve("SAMPLE_ADAPTOR"), tmp = dir.resolve("SAMPLE_ADAPTOR_tmp");
		Files.createDirectories(dir);
		Files.deleteIfExists(pidFile);
		// First case: there is no pid file and tmp holds a foreign value, and init must overwrite
		// tmp with the current pid.
		Files.writeString(tmp, "123456789012");
		AdaptorStarter.init();
		assertThat(tmp).hasContent(pid);

		// Second case: the pid file holds another pid ("1"), and tmp must again end up with the
		// current pid.
		Files.writeString(pidFile, "1");
		Files.writeString(tmp, "123456789012");
		AdaptorStarter.init();
		assertThat(tmp).hasContent(pid);

		// Third case: the pid file already holds this pid, and init must not create tmp.
		Files.writeString(pidFile, pid);
		Files.delete(tmp);
		AdaptorStarter.init();
		assertThat(tmp).doesNotExist();
	}

	@Test
	void heartbeatQueryAndSilentClientDropped() throws Exception {
		try (ConfigurableApplicationContext context = start(); Socket silent = new Socket("localhost", IM_PORT)) {
			// RST 로 닫아 서버 쪽 TIME_WAIT 없이 포트를 비운다
			silent.setSoLinger(true, 0);
			silent.setSoTimeout(3000);
			String before = ask();
			// Six seconds outlast the server's idle timeout, so the server should already have
			// closed silent; read() then returns -1 at once instead of waiting out the 3 s
			// timeout.
			Thread.sleep(6000);
			assertThat(silent.getInputStream().read()).isEqualTo(-1);
			String after = ask();
			// For a reply like "HEARTBEAT SAMPLE_ADAPTOR <time>", the time must have moved on
			// during the sleep, so the two replies differ.
			assertThat(after).startsWith("HEARTBEAT SAMPLE_ADAPTOR ").isNotEqualTo(before);
			// Index 2 is the time field, and the test fails if it is not an ISO local date-time.
			LocalDateTime.parse(after.split(" ")[2]);
		}
	}

	@Test
	void standbyUntilMasterIsGone(@TempDir Path dir) throws Exception {
		// init runs on its own thread because in standby it blocks; the test later checks that
		// this thread is still alive.
		Thread starter = new Thread(() -> {
			try {
				AdaptorStarter.init();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		// Port 0 takes any free port; this socket stands in for a reachable master but never
		// accepts a connection.
		try (ServerSocket master = new ServerSocket(0)) {
			Files.writeString(dir.resolve("application.yml"),
					"adaptor:\n  ha-enabled: true\n  remote-ip: 127.0.0.1\n  remote-port: " + master.getLocalPort() + "\n");
			// Puts the temp directory's application.yml on the classpath seen by code that loads
			// resources through this thread's context class loader.
			starter.setContextClassLoader(new URLClassLoader(new URL[] { dir.toUri().toURL() }, getClass().getClassLoader()));
			starter.start();
			String answer = null;
			// Polls about 10 s, 200 ms apart, until the IM port accepts; any exception other than
			// ConnectException fails the test.
			for (int i = 0; answer == null && i < 50; i++) {
				try {
					answer = ask();
				} catch (ConnectException e) {
					Thread.sleep(200);
				}
			}
			assertThat(answer).contains("SAMPLE_ADAPTOR");
			assertThat(starter.isAlive()).isTrue();
		}
		// Closing master above should let init finish; join waits up to 10 s, and afterwards the
		// IM port must be closed.
		starter.join(10000);
		assertThat(starter.isAlive()).isFalse();
		assertThatThrownBy(EsbAdaptorStarterApplicationTests::ask).isInstanceOf(ConnectException.class);
	}

	@Test
	void activeAdaptorStopsWhenMasterAnswers(CapturedOutput output) throws Exception {
		try (ServerSocket master = new ServerSocket(0);
				ConfigurableApplicationContext context = start("--adaptor.ha-enabled=true", "--adaptor.remote-port=" + master.getLocalPort())) {
			// Gives the HA check 3 s to reach the listening master and log its stop message.
			Thread.sleep(3000);
			assertThat(output).contains("[MASTER_CHECK] STOP THIS ADAPTER...");
		}
	}

	@Test
	void devToolRunStopsImAgent(CapturedOutput output) throws Exception {
		try (ConfigurableApplicationContext context = start("--adaptor.dev-tool-run=true")) {
			// The context is still open here, so a refused connection shows that dev-tool-run kept
			// the IM agent from binding.
			assertThatThrownBy(EsbAdaptorStarterApplicationTests::ask).isInstanceOf(ConnectException.class);
			assertThat(output).contains("개발툴 실행 모드 AdaptorConfigBean 종료");
		}
	}
}
