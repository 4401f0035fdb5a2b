/*
 * Prepares the adaptor before Spring starts, with static fields as the shared state. init reads
 * bean.xml and copies adaptorName, port, heartBeatInterval and heartbeatMsgType from the first
 * AdaptorConfigBean entry into those fields. It then registers the name and writes the process id
 * to a _tmp PID file. haStart reads the HA settings from application.yml or
 * application.properties. If HA is enabled, healthChk polls the remote target, starting a
 * heartbeat agent and a CmcsServer from the static fields, and returns once a connection is
 * refused.
 */
package mb.fw.adaptor.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.mb.indigo2.imagent.CmcsServer;
import com.mb.indigo2.imagent.DefaultHeartbeatAgent;
import com.mb.indigo2.springsupport.AdaptorConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.yaml.snakeyaml.Yaml;

public class AdaptorStarter {
    private static final Logger log = LoggerFactory.getLogger(AdaptorStarter.class);

    /**
     * Filled by init from bean.xml and read later by healthChk. Any property absent from the file
     * stays null, and Integer.parseInt on a null value throws inside the start block.
     */
    static String adaptorName = null;
    static String adaptorPort = null;
    static String heartBeatInterval = null;
    static String heartbeatMsgType = null;

    static Yaml yaml = new Yaml();

    public static void init() throws Exception {
        // getFile needs bean.xml to resolve to a file on the file system, and a resource packed
        // inside a jar makes it throw.
        File file = new ClassPathResource("bean.xml").getFile();
        XmlMapper xmlMapper = new XmlMapper();
        xmlMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        StringBuilder sb = new StringBuilder();
        String line = null;
        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
        while ((line = br.readLine()) != null) {
            sb.append(line);
        }
        br.close();

        String xml = sb.toString();

        // xml to map
        List<Map<String, Object>> list = xmlMapper.readValue(xml, List.class);
        log.info("SpringConfigBean ==> {}", list);
        // Entries without a class key, or with another class, are skipped, and the break below
        // stops after the first AdaptorConfigBean.
        for (Map<String, Object> map : list) {
            if (map.containsKey("class")) {
                if (!map.get("class").equals("com.mb.indigo2.springsupport.AdaptorConfigBean")) continue;
            } else {
                continue;
            }

            ArrayList<LinkedHashMap> propList = (ArrayList<LinkedHashMap>) map.get("property");
            // Each entry carries a property's name and value. Other names are ignored, and a
            // repeated name keeps its last value.
            for (LinkedHashMap propMap : propList) {
                log.info("propMap {}", propMap);
                // get Adaptor Name
                if (propMap.get("name").equals("adaptorName")) {
                    adaptorName = (String) propMap.get("value");
                }
                if (propMap.get("name").equals("port")) {
                    adaptorPort = (String) propMap.get("value");
                }
                if (propMap.get("name").equals("heartBeatInterval")) {
                    heartBeatInterval = (String) propMap.get("value");
                }
                if (propMap.get("name").equals("heartbeatMsgType")) {
                    heartbeatMsgType = (String) propMap.get("value");
                }
            }
            break;
        }

        // set adaptor name
        AdaptorConfig.getInstance().setAdaptorName(adaptorName);

        // Pid-Number
        // start 시 PID file 생성 및 last pid 정보 업데이트
        String pidName = ManagementFactory.getRuntimeMXBean().getName();
        // The runtime name is read as pid@host and the text before '@' is taken as the PID, so
        // 12345@server gives 12345.
        String pidNumber = pidName.substring(0, pidName.indexOf("@"));
        log.info("Start PID : " + pidNumber);

        Path pid_path = Paths.get("../../im/pid/" + adaptorName);
        Path pid_dir = Paths.get("../../im/pid");

        if (Files.notExists(pid_dir)) Files.createDirectories(pid_dir);
        if (Files.exists(pid_path)) {
            byte[] pid_byte = Files.readAllBytes(pid_path);
            String exists_pid = new String(pid_byte);

            log.info("old Pid File : " + exists_pid + " , new pid : " + pidNumber);
            // The stored bytes are compared as read, so trailing whitespace in the file counts as
            // a different PID. Only on a mismatch is the new PID written, and only to the _tmp
            // file, never the main PID file.
            if (!pidNumber.equals(exists_pid)) {
                log.info("create tmp file");
                // _tmp 파일 생성
                Path tmp_path = Paths.get("../../im/pid/" + adaptorName + "_tmp");
                Files.write(tmp_path, pidNumber.getBytes(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            }
        } else {
            log.info("create tmp file");
            // _tmp 파일 생성
            Path tmp_path = Paths.get("../../im/pid/" + adaptorName + "_tmp");
            if (Files.notExists(tmp_path)) Files.createFile(tmp_path);
            Files.write(tmp_path, pidNumber.getBytes(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        }

        //HA 설정시에만 동작
        haStart();
    }

    /**
     * Uses application.yml when both files exist, and returns without any HA check when neither
     * exists.
     */
    private static void haStart() throws InterruptedException {
        boolean is_properties = new ClassPathResource("application.properties").exists();
        boolean is_yaml = new ClassPathResource("application.yml").exists();

        if (!is_properties && !is_yaml) {
            log.info("application.properties or application.yml not found");
            return;
        }
        if (is_yaml) {
            is_properties = false;
        }

        CmcsServer cmcs = new CmcsServer();
        ScheduledThreadPoolExecutor pool = new ScheduledThreadPoolExecutor(1);
        boolean first = true;

        String ha_enabled = "false";
        String targetIp = "";
        int port = 0;

        if (is_properties) {
            Properties prop = null;
            try {
                prop = PropertiesLoaderUtils.loadProperties(new ClassPathResource("application.properties"));
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            // A missing key yields null, which Boolean.parseBoolean below treats as false. The
            // port defaults to "0" so parseInt does not fail when the key is absent.
            ha_enabled = prop.getProperty("adaptor.ha-enabled");
            targetIp = prop.getProperty("adaptor.remote-ip");
            port = Integer.parseInt(prop.getProperty("adaptor.remote-port", "0"));
        } else {
            Map<String, Object> map = null;
            try {
                map = yaml.load(new ClassPathResource("application.yml").getInputStream());
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                // A missing adaptor section or a non-integer remote-port throws here and leaves HA
                // off. String.valueOf turns an absent ha-enabled key into "null", which also
                // parses as false.
                ha_enabled = String.valueOf(((Map) map.get("adaptor")).get("ha-enabled"));
                targetIp = (String) ((Map) map.get("adaptor")).get("remote-ip");
                port = (Integer) ((Map) map.get("adaptor")).get("remote-port");

            } catch (Exception e) {
                ha_enabled = "false";
            }
        }

        log.info("haEnabled : " + ha_enabled);

        if (Boolean.parseBoolean(ha_enabled)) {
            healthChk(cmcs, pool, first, targetIp, port);
        }
    }

    /**
     * Blocks the caller, polling every three seconds, and returns only when a connection is
     * refused. Other exceptions keep the loop going.
     */
    private static void healthChk(CmcsServer cmcs, ScheduledThreadPoolExecutor pool, boolean first, String targetIp, int port) throws InterruptedException {
        log.debug("[MASTER_CHECK] Target ==> " + targetIp + ":" + port);

        int sleep = 3000;    //3sec
        // Byte counter used only to log a running notice every tenth pass; it wraps after 127.
        byte count = 0;
        while (true) {
            count++;

            try (Socket socket = new Socket(targetIp, port)) {
                if (first) {
                    log.info("[MASTER_CHECK] TARGET IS RUNNING...");

                    try {
                        AdaptorConfig.getInstance().setAdaptorName(adaptorName);
                        // heartBeatInterval serves as both the initial delay and the period in
                        // seconds, and times 1000 as the server timeout. For example, 30 gives a
                        // beat every 30 s and a 30000 ms timeout.
                        pool.scheduleAtFixedRate(new DefaultHeartbeatAgent(), Integer.parseInt(heartBeatInterval), Integer.parseInt(heartBeatInterval), TimeUnit.SECONDS);
                        cmcs.setPort(Integer.parseInt(adaptorPort));
                        cmcs.setTimeOut(Integer.parseInt(heartBeatInterval) * 1000);
                        cmcs.setReuseAddress(false);
                        cmcs.setHeartbeatMsgType(heartbeatMsgType);

                        cmcs.start();
                    } catch (Exception e) {
                        log.error("exception : ", e);
                        // After a start failure the loop waits and resets the counter, but the
                        // finally block still clears first, so the start block does not run again.
                        Thread.sleep(sleep);
                        count = 0;
                        continue;
                    }
                }

                if (count % 10 == 0) {
                    log.info("[MASTER_CHECK] TARGET IS RUNNING...");
                }

            } catch (ConnectException e) {
                //Normal Socket Exception
                log.info("[MASTER_CHECK] TARGET IS SHUTDOWN DETECTED : " + e.getMessage());

                // A refused connection means the target is down. The CMCS server and heartbeat
                // pool are stopped and the method returns, which lets init finish so Spring can
                // start.
                cmcs.stopServer();
                pool.shutdown();

                log.info("[MASTER_CHECK] START THIS ADAPTER...");

                return;
            } catch (Exception e) {
                // Other failures, such as a host that cannot be resolved, are printed and polling
                // continues.
                e.printStackTrace();
            } finally {
                if (first) {
                    first = false;
                }
            }

            //3초
            Thread.sleep(sleep);
        }

    }

}
