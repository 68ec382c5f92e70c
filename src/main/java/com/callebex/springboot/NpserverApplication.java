package com.callebex.springboot;

import com.callebex.bgtask.server.engine.BgtaskEngine;
import com.callebex.bgtask.server.engine.BgtaskMangerProcessor;
import com.callebex.npclient.json.ClientRequestJson;
import com.callebex.npclient.json.Jsonconverter;
import com.google.gson.Gson;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import com.callebex.np.auth.IUserManager;
import com.callebex.np.auth.UserManager;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.npserver.dbcp.DBConnectPoolFactory;
import com.callebex.npserver.server.Server;
import com.callebex.npserver.server.sysproc.ClusterManager;
import com.callebex.springboot.config.NpserverstartConfig;
import com.callebex.springboot.config.NpsessionConfig;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.context.WebServerInitializedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.core.env.Environment;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The server program. Settings (application.properties, or --name=value / -Dname=value):
 * server.port; np.home (server home folder, default the working directory); np.db.url, np.db.user,
 * np.db.password (the default pool "主连接"); np.session.store (file or redis),
 * np.session.expiration (seconds); np.server.clustername.
 * <p>
 * Endpoint POST /npserver/clientrequest.do, body = deflated ClientRequest, answer = deflated
 * ServerResponse, dispatched by ClusterManager; POST /npserver/clientrequestjson.do, the same in JSON.
 */
@SpringBootApplication(scanBasePackages = { "com.callebex.springboot", "com.callebex.np.auth" })
@EnableConfigurationProperties({ NpsessionConfig.class, NpserverstartConfig.class })
@EnableScheduling
@RestController
public class NpserverApplication {

	public NpserverApplication(Environment env, IUserManager usermanager, NpsessionConfig sessionconfig) {
		String home = env.getProperty("np.home", "");
		System.setProperty("nphome", new File(home.length() == 0 ? System.getProperty("user.dir") : home)
				.getAbsolutePath());
		DBConnectPoolFactory.setDefaultpoolsettings(env.getProperty("np.db.url"), env.getProperty("np.db.user"),
				env.getProperty("np.db.password"));
		DefaultNPParam.runonserver = true;
		DefaultNPParam.npversion = env.getProperty("np.version", "");
		UserManager.setUsermanager(usermanager, sessionconfig.getExpiration());
		Server.getInstance();
	}

	@EventListener
	public void onStarted(WebServerInitializedEvent event) {
		ClusterManager.setConnectport(event.getWebServer().getPort());
		// 后台定时任务引擎随服务器启动(启动时补做;WEB-INF/conf/nptimer.properties的starttimer可关)
		BgtaskMangerProcessor.be = BgtaskEngine.getInstance();
	}

	@PostMapping("/npserver/clientrequest.do")
	public void clientrequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		ClientRequest req = new ClientRequest();
		InflaterInputStream in = new InflaterInputStream(request.getInputStream());
		try {
			req.readData(in);
		} finally {
			in.close();
		}
		req.setRemoteip(request.getRemoteAddr());
		ServerResponse resp = ClusterManager.getInstance().doPost(req);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DeflaterOutputStream out = new DeflaterOutputStream(bos);
		synchronized (resp) {
			resp.writeData(out);
		}
		out.finish();
		out.close();
		response.setContentType("application/octet-stream");
		response.setContentLength(bos.size());
		bos.writeTo(response.getOutputStream());
	}

	/**
	 * The JSON form of the same requests (npclient.json.Sendhelpjson): body = deflated UTF-8 JSON of
	 * ClientRequestJson, answer = deflated UTF-8 JSON of ServerResponseJson.
	 */
	@PostMapping("/npserver/clientrequestjson.do")
	public void clientrequestjson(HttpServletRequest request, HttpServletResponse response) throws Exception {
		Gson gson = new Gson();
		ClientRequestJson json;
		try (Reader in = new InputStreamReader(new InflaterInputStream(request.getInputStream()), StandardCharsets.UTF_8)) {
			json = gson.fromJson(in, ClientRequestJson.class);
		}
		ClientRequest req = Jsonconverter.toClientRequest(json);
		req.setRemoteip(request.getRemoteAddr());
		ServerResponse resp = ClusterManager.getInstance().doPost(req);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (Writer out = new OutputStreamWriter(new DeflaterOutputStream(bos), StandardCharsets.UTF_8)) {
			synchronized (resp) {
				gson.toJson(Jsonconverter.toJson(resp), out);
			}
		}
		response.setContentType("application/octet-stream");
		response.setContentLength(bos.size());
		bos.writeTo(response.getOutputStream());
	}

	public static void main(String[] args) {
		SpringApplication.run(NpserverApplication.class, args);
	}
}
