/*
 * Stand-in for the taxi dispatch server that the app talks to, which can't be had here:
 * the HTTP endpoints on the JDK's HttpServer, the vehicles' websocket on Tyrus' Grizzly container. Drivers,
 * their plates and the keys come from conductores.json beside this file; every answer is worked out from that
 * and from what the app and the passengers send. Start it with: mvn -q compile exec:java
 */
package dispatch;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.websocket.OnClose;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.PathParam;
import javax.websocket.server.ServerEndpoint;

import org.glassfish.tyrus.server.Server;

public class DispatchServer {

	public static final String HOST = "127.0.0.1";
	public static final int HTTP_PORT = 18080;
	public static final int WS_PORT = 18025;

	private static DispatchServer current;

	/** A vehicle as the server last heard of it: estado 2 available, 1 busy; its last position. */
	public static class Vehiculo {
		public int estado;
		public Double latitud;
		public Double longitud;
	}

	/** A passenger's request: ofrecida, asignada, terminada or cancelada; placa is the vehicle it is offered or assigned to. */
	public static class Solicitud {
		public String idSolicitud, direccion, ciudad, lugar, nombreUsuario, msisdn;
		public Double latitud, longitud;
		public transient String estado, placa, razon;
	}

	private Gson gson = new Gson();
	private JsonObject data;
	private Map<String, String[]> sessions = new ConcurrentHashMap<String, String[]>();
	private AtomicInteger lastId = new AtomicInteger();
	public final Map<String, Vehiculo> vehiculos = new ConcurrentHashMap<String, Vehiculo>();
	public final Map<String, Solicitud> solicitudes = new ConcurrentHashMap<String, Solicitud>();
	public final Map<String, List<String>> mensajes = new ConcurrentHashMap<String, List<String>>();
	public final Map<String, Session> sockets = new ConcurrentHashMap<String, Session>();
	private HttpServer http;
	private Server ws;

	public static DispatchServer start() throws Exception {
		DispatchServer server = new DispatchServer();
		server.data = JsonParser.parseReader(new InputStreamReader(
				DispatchServer.class.getResourceAsStream("conductores.json"), StandardCharsets.UTF_8)).getAsJsonObject();
		server.http = HttpServer.create(new InetSocketAddress(HOST, HTTP_PORT), 0);
		server.http.createContext("/", server::handle);
		server.http.start();
		current = server;
		server.startSocket();
		return server;
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Dispatch stand-in: http://" + HOST + ":" + HTTP_PORT + ", ws://" + HOST + ":" + WS_PORT + "/ws/vehiculo/{placa}");
		Thread.currentThread().join();
	}

	public void startSocket() throws Exception {
		this.ws = new Server(HOST, WS_PORT, "/ws", null, Socket.class);
		this.ws.start();
	}

	public void stopSocket() {
		this.ws.stop();
	}

	public void stop() {
		this.stopSocket();
		this.http.stop(0);
	}

	/** Business results come with HTTP 200; wrong keys, a missing or stale Auth-Token get HTTP 403. */
	private void handle(HttpExchange exchange) throws java.io.IOException {
		Headers headers = exchange.getRequestHeaders();
		String path = exchange.getRequestURI().getPath();
		JsonObject answer = null;
		try {
			Map<String, String> form = this.form(exchange);
			if (path.equals("/solicitud/nueva")) {
				answer = this.nueva(form);
			} else if (this.data.get("apiKey").getAsString().equals(headers.getFirst("Api-Key"))
					&& this.data.get("empId").getAsString().equals(headers.getFirst("Emp-ID"))) {
				if (path.equals("/conductor/login")) {
					answer = this.login(form);
				} else {
					String[] session = this.sessions.get(String.valueOf(headers.getFirst("Auth-Token")));
					answer = session == null ? null : this.call(path, form, session[1]);
				}
			}
		} catch (Exception e) {
			answer = this.answer("500", "Error: " + e, new JsonObject());
		}
		byte[] body = answer == null ? new byte[0] : this.gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(answer == null ? 403 : 200, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** The form fields, in the charset that the request names, else in HTTP's ISO-8859-1 as the app's client sends them. */
	private Map<String, String> form(HttpExchange exchange) throws Exception {
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		String charset = type.contains("charset=") ? type.substring(type.indexOf("charset=") + 8).trim() : "ISO-8859-1";
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1).split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				form.put(URLDecoder.decode(pair.substring(0, equals), charset), URLDecoder.decode(pair.substring(equals + 1), charset));
			}
		}
		return form;
	}

	private JsonObject answer(String codigo, String descripcion, Object content) {
		JsonObject answer = new JsonObject();
		answer.addProperty("codigo", codigo);
		answer.addProperty("descripcion", descripcion);
		if (content != null) {
			answer.add("content", this.gson.toJsonTree(content));
		}
		return answer;
	}

	private JsonObject login(Map<String, String> form) {
		String login = form.get("login");
		String placa = form.get("placa").toUpperCase();
		JsonObject conductor = null;
		for (JsonElement element : this.data.getAsJsonArray("conductores")) {
			if (element.getAsJsonObject().get("login").getAsString().equals(login)) {
				conductor = element.getAsJsonObject().deepCopy();
			}
		}
		if (conductor == null || !conductor.remove("pass").getAsString().equals(form.get("pass"))) {
			return this.answer("401", "Usuario o clave incorrecto", new JsonObject());
		}
		if (!conductor.remove("placas").getAsJsonArray().contains(new JsonPrimitive(placa))) {
			return this.answer("403", "El vehículo no es de este conductor", new JsonObject());
		}
		for (String[] session : this.sessions.values()) {
			if (session[0].equals(login) != session[1].equals(placa)) {
				return this.answer("405", "Conductor o vehículo con otra sesión", new JsonObject());
			}
		}
		this.sessions.values().removeIf(session -> session[0].equals(login));
		String token = UUID.randomUUID().toString();
		this.sessions.put(token, new String[] { login, placa });
		JsonObject answer = this.answer("200", "OK", conductor);
		answer.addProperty("authToken", token);
		return answer;
	}

	/** The calls of a logged-in vehicle: each acts on that vehicle's plate. */
	private JsonObject call(String path, Map<String, String> form, String placa) {
		Solicitud solicitud = this.solicitudes.get(String.valueOf(form.get("id")));
		boolean asignada = this.is(solicitud, placa, "asignada");
		switch (path) {
		case "/vehiculo/estado":
			this.vehiculos.computeIfAbsent(placa, p -> new Vehiculo()).estado = Integer.parseInt(form.get("ide"));
			return this.answer("200", "Estado cambiado", null);
		case "/solicitud/asignar":
			if (!this.is(solicitud, placa, "ofrecida")) {
				return this.answer("404", "La solicitud ya no está disponible", new JsonObject());
			}
			solicitud.estado = "asignada";
			return this.answer("200", "Servicio asignado", solicitud);
		case "/solicitud/activo":
			for (Solicitud activa : this.solicitudes.values()) {
				if (this.is(activa, placa, "asignada")) {
					return this.answer("200", "Servicio activo", activa);
				}
			}
			return this.answer("404", "Sin servicio activo", null);
		case "/solicitud/terminar":
			if (asignada) {
				solicitud.estado = "terminada";
			}
			return this.answer(asignada ? "200" : "404", asignada ? "Servicio terminado" : "Servicio no asignado", null);
		case "/solicitud/cancelar":
			if (asignada) {
				solicitud.razon = form.get("razon");
				boolean reload = "1".equals(form.get("reload"));
				solicitud.estado = reload ? "ofrecida" : "cancelada";
				if (reload) {
					this.offer(solicitud, placa);
				}
			}
			return this.answer(asignada ? "200" : "404", asignada ? "Servicio cancelado" : "Servicio no asignado", null);
		case "/notificacion/add":
			this.mensajes.computeIfAbsent(form.get("msisdn"), m -> new CopyOnWriteArrayList<String>()).add(form.get("message"));
			return this.answer("200", "Mensaje en cola", null);
		default:
			return null;
		}
	}

	/** Whether the request is in that state for that vehicle. */
	private boolean is(Solicitud solicitud, String placa, String estado) {
		return solicitud != null && placa.equals(solicitud.placa) && estado.equals(solicitud.estado);
	}

	/** A passenger's request, offered to the nearest connected available vehicle. */
	private JsonObject nueva(Map<String, String> form) {
		Solicitud solicitud = new Solicitud();
		solicitud.idSolicitud = String.valueOf(this.lastId.incrementAndGet());
		solicitud.direccion = form.get("address");
		solicitud.ciudad = form.get("city");
		solicitud.lugar = form.get("place");
		solicitud.nombreUsuario = form.get("user");
		solicitud.latitud = Double.valueOf(form.get("latitude"));
		solicitud.longitud = Double.valueOf(form.get("longitude"));
		solicitud.msisdn = form.get("msisdn");
		solicitud.estado = "ofrecida";
		this.solicitudes.put(solicitud.idSolicitud, solicitud);
		String placa = this.offer(solicitud, null);
		JsonObject content = new JsonObject();
		content.addProperty("idSolicitud", solicitud.idSolicitud);
		content.addProperty("placa", placa);
		return this.answer(placa != null ? "200" : "404", placa != null ? "Ofrecida a " + placa : "Sin vehículos disponibles", content);
	}

	private String offer(Solicitud solicitud, String except) {
		String nearest = null;
		double best = Double.MAX_VALUE;
		for (String placa : this.sockets.keySet()) {
			Vehiculo vehiculo = this.vehiculos.get(placa);
			if (vehiculo != null && vehiculo.estado == 2 && vehiculo.latitud != null && !placa.equals(except)) {
				double distance = Math.hypot(vehiculo.latitud - solicitud.latitud, vehiculo.longitud - solicitud.longitud);
				if (distance < best) {
					best = distance;
					nearest = placa;
				}
			}
		}
		solicitud.placa = nearest;
		if (nearest != null) {
			JsonObject resume = new JsonObject();
			resume.addProperty("idSol", solicitud.idSolicitud);
			resume.addProperty("address", solicitud.direccion);
			resume.addProperty("cityName", solicitud.ciudad);
			resume.addProperty("placeName", solicitud.lugar);
			JsonObject message = new JsonObject();
			message.addProperty("type", "sol_request");
			message.addProperty("sender", "HOME");
			message.addProperty("recipient", nearest);
			message.addProperty("message", resume.toString());
			message.add("date", this.gson.toJsonTree(new Date()));
			this.sockets.get(nearest).getAsyncRemote().sendText(message.toString());
		}
		return nearest;
	}

	/** A position_update from a vehicle: its message is read leniently. */
	private void message(String text) {
		JsonObject message = JsonParser.parseString(text).getAsJsonObject();
		if ("position_update".equals(message.get("type").getAsString())) {
			JsonObject position = JsonParser.parseString(message.get("message").getAsString()).getAsJsonObject();
			if (position.get("latitude").isJsonPrimitive() && position.get("longitude").isJsonPrimitive()) {
				Vehiculo vehiculo = this.vehiculos.computeIfAbsent(message.get("sender").getAsString().toUpperCase(), p -> new Vehiculo());
				vehiculo.latitud = position.get("latitude").getAsDouble();
				vehiculo.longitud = position.get("longitude").getAsDouble();
			}
		}
	}

	/** One session per plate, at the path of the app's ws_server, which names the plate in upper case. */
	@ServerEndpoint("/vehiculo/{placa}")
	public static class Socket {

		@OnOpen
		public void open(Session session, @PathParam("placa") String placa) {
			current.sockets.put(placa, session);
		}

		@OnMessage
		public void message(String text) {
			current.message(text);
		}

		@OnClose
		public void close(Session session, @PathParam("placa") String placa) {
			current.sockets.remove(placa, session);
		}
	}
}
